/*
 * Converts a SQL SELECT string into a VQBConfig for a visual query builder. The text is first
 * rewritten: bracket or backtick identifier quotes become double quotes, and each TOP clause
 * becomes an underscore pseudo-column. The result is parsed with Teiid's QueryParser, and the
 * resulting Query is walked clause by clause. FROM is handled first because the tables it
 * registers in the config are what the resolver uses to qualify every later field name. SELECT,
 * WHERE, GROUP BY, HAVING and ORDER BY then either reuse a VQBField already in the config or add a
 * new one, so clause order decides which field a later clause attaches to.
 */
package com.pb.spectrum.query.vqb;

import com.pb.spectrum.query.vqb.entities.FromJoin;
import com.pb.spectrum.query.vqb.entities.FromJoinOn;
import com.pb.spectrum.query.vqb.entities.FromSubquery;
import com.pb.spectrum.query.vqb.entities.FromUnary;
import com.pb.spectrum.query.vqb.entities.FullyQualifiedField;
import com.pb.spectrum.query.vqb.entities.FullyQualifiedTable;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBField;
import com.pb.spectrum.query.vqb.entities.VQBFrom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.teiid.api.exception.query.QueryParserException;
import org.teiid.query.parser.ParseInfo;
import org.teiid.query.parser.QueryParser;
import org.teiid.query.sql.lang.BetweenCriteria;
import org.teiid.query.sql.lang.CompareCriteria;
import org.teiid.query.sql.lang.CompoundCriteria;
import org.teiid.query.sql.lang.Criteria;
import org.teiid.query.sql.lang.ExpressionCriteria;
import org.teiid.query.sql.lang.From;
import org.teiid.query.sql.lang.FromClause;
import org.teiid.query.sql.lang.GroupBy;
import org.teiid.query.sql.lang.IsNullCriteria;
import org.teiid.query.sql.lang.JoinPredicate;
import org.teiid.query.sql.lang.Limit;
import org.teiid.query.sql.lang.MatchCriteria;
import org.teiid.query.sql.lang.NotCriteria;
import org.teiid.query.sql.lang.OrderBy;
import org.teiid.query.sql.lang.OrderByItem;
import org.teiid.query.sql.lang.Query;
import org.teiid.query.sql.lang.Select;
import org.teiid.query.sql.lang.SetCriteria;
import org.teiid.query.sql.lang.SubqueryFromClause;
import org.teiid.query.sql.lang.SubquerySetCriteria;
import org.teiid.query.sql.lang.UnaryFromClause;
import org.teiid.query.sql.symbol.AggregateSymbol;
import org.teiid.query.sql.symbol.AliasSymbol;
import org.teiid.query.sql.symbol.Constant;
import org.teiid.query.sql.symbol.ElementSymbol;
import org.teiid.query.sql.symbol.Expression;
import org.teiid.query.sql.symbol.ExpressionSymbol;
import org.teiid.query.sql.symbol.Function;
import org.teiid.query.sql.symbol.GroupSymbol;
import org.teiid.query.sql.symbol.MultipleElementSymbol;

public class SqlQueryParser {

    /**
     * Supplies the connection's quote identifier and turns table and field names into qualified
     * objects. It is null until the setter runs, and createConfig dereferences it, so it must be
     * injected before parse is called.
     */
    private SqlQueryIdentiferResolver sqlQueryIdentiferResolver;

    /**
     * Matches a TOP clause such as "TOP 10 PERCENT WITH TIES" at a word boundary;
     * handleTopOperator applies it case-insensitively.
     */
    private static String topOperatorRegex = "\\btop +\\d+( +percent)?( +with ties)?";
    /**
     * Matches the lowercased, underscored form that handleTopOperator writes into the SQL, so that
     * parseSelect can recognise it among the select symbols; for example "TOP 10 PERCENT" becomes
     * "top_10_percent".
     */
    private static String topOperatorRegexWithUnderscore = "top_+\\d+(_+percent)?(_with_ties)?";

    /**
     * Opening quote characters that replaceIdentifierQuotes rewrites to double quotes. List order
     * decides which style wins when both appear.
     */
    private static List<String> identifierQuoteStringList = Arrays.asList("[", "`");

    /**
     * Public entry point. The parsed command is cast to Query, and the original, unrewritten sql
     * is passed on so that the SELECT ALL check reads the user's own text. A QueryParserException
     * is rethrown as a VisualQueryBuilderConfigurationException with CONFLICT and the parser's
     * message.
     */
    public VQBConfig parse(String sql, String connectionName) throws VisualQueryBuilderConfigurationException {

        try {
            String sqlToParse = replaceIdentifierQuotes(sql);
            // Runs after quote replacement, so TOP is found in the already-requoted text; the
            // comma this step appends turns the TOP clause into a separate select column.
            sqlToParse = handleTopOperator(sqlToParse);
            Query query = (Query) QueryParser.getQueryParser().parseCommand(sqlToParse, new ParseInfo());

            return createConfig(query, sql, connectionName);
        } catch (QueryParserException qpe) {
            throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, qpe.getMessage());
        }
    }

    /**
     * Builds one config level and is also called recursively for FROM subqueries, with the
     * subquery's text as sql. The quote string is set first because every table and field created
     * later copies it. Tables come before operations so that field resolution can see the FROM
     * list.
     */
    private VQBConfig createConfig(Query query, String sql, String connectionName) throws VisualQueryBuilderConfigurationException {

        VQBConfig vqbConfig = new VQBConfig();
        vqbConfig.setQuoteString(
                sqlQueryIdentiferResolver.getQuoteIdentifier(connectionName));

        createTablesConfig(query, vqbConfig, connectionName);

        createOperationsConfig(query, vqbConfig, sql, connectionName);

        // Runs after parseSelect, so a LIMIT clause overwrites any TOP limit recorded from the
        // pseudo-column. With no LIMIT, neither branch runs and a TOP value stays.
        parseRowLimit(query.getLimit(), null, vqbConfig);

        // Gives a filter target to each field that no WHERE, HAVING or aggregate select already
        // claimed. Aggregated or grouped fields go to groups, the rest to values. For example, a
        // plain selected "name" with no filter ends with "For values", while a grouped "region"
        // ends with "For groups".
        if (vqbConfig.getFields() != null && !vqbConfig.getFields().isEmpty()) {
            vqbConfig.getFields().forEach(vqbField -> {
                if (vqbField.getCriteriaFor() == null) {
                    if (vqbField.getAggregate() != null || vqbField.isGrouping()) {
                        vqbField.setCriteriaFor(FilterType.having.getType());
                    } else {
                        vqbField.setCriteriaFor(FilterType.where.getType());
                    }
                }
            });
        }

        return vqbConfig;
    }

    /**
     * Delegates to parseFrom; it exists only to pair with createOperationsConfig.
     */
    private void createTablesConfig(Query query, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {
        parseFrom(query.getFrom(), vqbConfig, connectionName);
    }

    /**
     * Order matters. SELECT fields are added first, so the later clauses find and reuse them.
     * GROUP BY runs before HAVING, and ORDER BY runs last, so it can match fields that any filter
     * added.
     */
    private void createOperationsConfig(Query query, VQBConfig vqbConfig, String sql, String connectionName) throws VisualQueryBuilderConfigurationException {
        parseSelect(query.getSelect(), sql, vqbConfig, connectionName);
        parseWhereAndHaving(query.getCriteria(), vqbConfig, FilterType.where, connectionName);
        parseGroupBy(query.getGroupBy(), vqbConfig, connectionName);
        parseWhereAndHaving(query.getHaving(), vqbConfig, FilterType.having, connectionName);
        parseOrderBy(query.getOrderBy(), vqbConfig, connectionName);
    }

    /**
     * Exactly one source is used per call. A LIMIT must hold a Constant row count for the cast to
     * succeed. The TOP text has underscores turned back into spaces and the part after the first
     * "top" kept; for example "top_10_percent" becomes "top 10 percent" and then "10 percent".
     */
    private void parseRowLimit(Limit limit, String topClause, VQBConfig vqbConfig) {

        if (limit != null) {
            vqbConfig.setRowLimitType(VQBConfig.RowLimitType.LIMIT);
            vqbConfig.setRowLimit(((Constant) limit.getRowLimit()).toString());
        } else if (topClause != null) {
            vqbConfig.setRowLimitType(VQBConfig.RowLimitType.TOP);
            vqbConfig.setRowLimit(StringUtils.substringAfter(topClause.replace("_", " "), "top").trim());
        }
    }

    /**
     * Sets the select type, then turns each select symbol into one VQBField created with true as
     * its third argument; filter, GROUP BY and ORDER BY fields pass false. Function fields keep
     * their text and are not resolved, while the other fields are qualified against the FROM
     * tables already registered.
     */
    private void parseSelect(Select select, String sql, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (select.isDistinct()) {
            vqbConfig.setSelectType(VQBConfig.SelectType.DISTINCT);
        } else if (sql.toLowerCase().contains("select all")
                && StringUtils.startsWithAny(StringUtils.substringAfter(sql.toLowerCase(), "select all"), " ", "\r", "\n", "\t")) {

            vqbConfig.setSelectType(VQBConfig.SelectType.ALL);
        } else {
            vqbConfig.setSelectType(VQBConfig.SelectType.DEFAULT);
        }

        for (Expression selectExpression : select.getSymbols()) {

            String fieldName = null, alias = null, aggregate = null;
            boolean isFunction = false;

            // Covers star symbols such as * or t.*; their text is used as the field name.
            if (selectExpression instanceof MultipleElementSymbol) {
                fieldName = selectExpression.toString();
            } else if (selectExpression instanceof ElementSymbol) {
                fieldName = ((ElementSymbol) selectExpression).getName();

                // Recognises the TOP pseudo-column inserted by handleTopOperator. For example
                // "SELECT TOP 5 name" became "SELECT top_5, name", so top_5 records row limit "5"
                // and adds no field.
                if (fieldName.matches(topOperatorRegexWithUnderscore)) {
                    parseRowLimit(null, fieldName, vqbConfig);
                    continue;
                }
            } else if (selectExpression instanceof AliasSymbol) {
                // For an aliased symbol, the alias name is kept, and the wrapped symbol decides
                // the field name, aggregate and function flag.
                final AliasSymbol aliasExpression = (AliasSymbol) selectExpression;
                alias = aliasExpression.getName();
                if (aliasExpression.getSymbol() instanceof ElementSymbol) {
                    fieldName = ((ElementSymbol) aliasExpression.getSymbol()).getName();
                }
                if (aliasExpression.getSymbol() instanceof AggregateSymbol) {
                    AggregateSymbol aggregateExpression = (AggregateSymbol) aliasExpression.getSymbol();
                    // The aggregate is stored as its name, with " Distinct" appended when DISTINCT
                    // was used, for example COUNT(DISTINCT id). getVQBField and parseOrderBy build
                    // the same string to match against it.
                    aggregate = aggregateExpression.getName();
                    if (aggregateExpression.isDistinct()) {
                        aggregate += " Distinct";
                    }

                    // An aggregate with no arguments, such as COUNT(*), is given field name "*".
                    if (aggregateExpression.getArgs().length == 0) {
                        fieldName = "*";
                    } else if (aggregateExpression.getArg(0) instanceof ElementSymbol) {
                        fieldName = ((ElementSymbol) aggregateExpression.getArg(0)).getName();
                    } else if (aggregateExpression.getArg(0) instanceof Function) {
                        // A function argument is kept as its printed text, and one pair of
                        // enclosing parentheses is removed; for example "(a + b)" becomes "a + b".
                        isFunction = true;
                        fieldName = aggregateExpression.getArg(0).toString();
                        if (fieldName.startsWith("(") && fieldName.endsWith(")")) {
                            fieldName = fieldName.substring(1, fieldName.length() - 1);
                        }
                    }

                } else if (aliasExpression.getSymbol() instanceof Function) {
                    isFunction = true;
                    fieldName = aliasExpression.getSymbol().toString();
                    if (fieldName.startsWith("(") && fieldName.endsWith(")")) {
                        fieldName = fieldName.substring(1, fieldName.length() - 1);
                    }
                }
            } else if (selectExpression instanceof ExpressionSymbol) {
                // Handles an unaliased expression exactly as the alias branch does, except that
                // alias stays null.
                final ExpressionSymbol expression = (ExpressionSymbol) selectExpression;

                if (expression.getExpression() instanceof AggregateSymbol) {
                    AggregateSymbol aggregateExpression = (AggregateSymbol) expression.getExpression();
                    aggregate = aggregateExpression.getName();
                    if (aggregateExpression.isDistinct()) {
                        aggregate += " Distinct";
                    }

                    if (aggregateExpression.getArgs().length == 0) {
                        fieldName = "*";
                    } else if (aggregateExpression.getArg(0) instanceof ElementSymbol) {
                        fieldName = ((ElementSymbol) aggregateExpression.getArg(0)).getName();
                    } else if (aggregateExpression.getArg(0) instanceof Function) {
                        isFunction = true;
                        fieldName = aggregateExpression.getArg(0).toString();
                        if (fieldName.startsWith("(") && fieldName.endsWith(")")) {
                            fieldName = fieldName.substring(1, fieldName.length() - 1);
                        }
                    }
                } else if (expression.getExpression() instanceof Function) {
                    isFunction = true;
                    fieldName = expression.getExpression().toString();
                    if (fieldName.startsWith("(") && fieldName.endsWith(")")) {
                        fieldName = fieldName.substring(1, fieldName.length() - 1);
                    }
                }
            }

            // Function fields skip the resolver and carry only their text and the quote string.
            // All other fields are resolved against the entity metadata and the FROM tables
            // registered so far.
            FullyQualifiedField fullyQualifiedField = new FullyQualifiedField(vqbConfig.getQuoteString());

            if (isFunction) {
                fullyQualifiedField.setFieldName(fieldName);
            } else {
                fullyQualifiedField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                        fieldName, vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
            }

            // The field's key is the fully qualified, quoted name produced by the resolver.
            VQBField vqbField = new VQBField(fullyQualifiedField.getFullyQualifiedQuotedFieldName(), fullyQualifiedField, true);

            vqbField.setAlias(alias);
            vqbField.setFunction(isFunction);

            // An aggregate is pinned to groups at once, so the default pass in createConfig leaves
            // it unchanged.
            if (aggregate != null) {
                vqbField.setAggregate(aggregate);
                vqbField.setCriteriaFor(FilterType.having.getType());
            }

            vqbConfig.addVqbField(vqbField);
        }
    }

    /**
     * A query without FROM registers no tables and adds no FROM entries. Each top-level clause,
     * for example each item of a comma list, becomes one VQBFrom.
     */
    private void parseFrom(From from, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (from == null) {
            return;
        }

        for (FromClause fromClause : from.getClauses()) {
            vqbConfig.addFrom(parseFromClause(fromClause, vqbConfig, connectionName));
        }
    }

    /**
     * Recursively maps a FROM clause to a table, join or subquery entry. Each table is registered
     * in the config's table list as it is met. Clause types other than these three return null,
     * and parseFrom adds that null as it is.
     */
    private VQBFrom parseFromClause(FromClause fromClause, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (fromClause instanceof UnaryFromClause) {

            String tableName = null, tableAlias = null;
            GroupSymbol groupSymbol = ((UnaryFromClause) fromClause).getGroup();

            // A definition means the table was aliased. In "orders o" the definition "orders" is
            // the table, and the name "o" is the alias.
            if (groupSymbol.getDefinition() == null) {
                tableName = groupSymbol.getName();
            } else {
                tableName = groupSymbol.getDefinition();
                tableAlias = groupSymbol.getName();
            }

            FullyQualifiedTable fullyQualifiedTable = sqlQueryIdentiferResolver
                    .getFullyQualifiedTable(tableName, connectionName);

            fullyQualifiedTable.setTableAlias(tableAlias);
            fullyQualifiedTable.setQuoteString(vqbConfig.getQuoteString());

            // Registration lets later calls to getFullyQualifiedField resolve columns of this
            // table and its alias. Tables are added in traversal order, with the left side of a
            // join before the right.
            vqbConfig.addFromClauseTableToList(fullyQualifiedTable);

            FromUnary fromUnary = new FromUnary();
            fromUnary.setFullyQualifiedTable(fullyQualifiedTable);
            fromUnary.setTableName(fullyQualifiedTable.getFullyQualifiedQuotedTableName());
            fromUnary.setTableAlias(fullyQualifiedTable.getQuotedTableAlias());
            return fromUnary;
        }
        if (fromClause instanceof JoinPredicate) {

            JoinPredicate joinPredicate = (JoinPredicate) fromClause;
            FromJoin fromJoin = new FromJoin();
            // Both sides are parsed before the ON criteria, so both sides' tables are registered
            // when the join fields are resolved.
            fromJoin.setLeftClause(parseFromClause(joinPredicate.getLeftClause(), vqbConfig, connectionName));
            fromJoin.setRightClause(parseFromClause(joinPredicate.getRightClause(), vqbConfig, connectionName));
            parseJoinOnCriteria(joinPredicate.getJoinCriteria(), fromJoin, vqbConfig, connectionName);
            return fromJoin;
        }
        if (fromClause instanceof SubqueryFromClause) {

            FromSubquery fromSubquery = new FromSubquery();
            SubqueryFromClause subqueryFromClause = (SubqueryFromClause) fromClause;

            // The subquery gets its own nested config, so its tables and fields go into that
            // config rather than this one's lists.
            fromSubquery.setSubqueryConfig(createConfig((Query) subqueryFromClause.getCommand(),
                    subqueryFromClause.toString(), connectionName));
            fromSubquery.setSubqueryAlias(subqueryFromClause.getGroupSymbol().getName());

            return fromSubquery;
        }

        return null;
    }

    /**
     * Each ON comparison must have a plain column on both sides, or the ElementSymbol casts fail.
     * Only the two qualified, quoted field names are recorded for each comparison.
     */
    private void parseJoinOnCriteria(List<CompareCriteria> joinCriteriaList, FromJoin fromJoin, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        for (CompareCriteria compareCriteria : joinCriteriaList) {

            FromJoinOn joinOn = new FromJoinOn();
            FullyQualifiedField leftField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                    ((ElementSymbol) compareCriteria.getLeftExpression()).getName(), vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
            FullyQualifiedField rightField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                    ((ElementSymbol) compareCriteria.getRightExpression()).getName(), vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
            joinOn.setLeftTableField(leftField.getFullyQualifiedQuotedFieldName());
            joinOn.setRightTableField(rightField.getFullyQualifiedQuotedFieldName());
            fromJoin.addInnerJoinOn(joinOn);
        }
    }

    /**
     * Maps a filter tree onto criteria columns. With a top-level OR, each disjunct gets its
     * position as its column index. An AND or a single criterion uses column 0. For example, "a=1
     * OR (b=2 AND c=3)" puts a's criterion in column 0 and both b's and c's in column 1. Because
     * indexOf finds the first equal element, two equal disjuncts share one column.
     */
    private void parseWhereAndHaving(Criteria filterCriteria, VQBConfig vqbConfig, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (filterCriteria == null) {
            return;
        }

        if (filterCriteria instanceof CompoundCriteria && ((CompoundCriteria) filterCriteria).getOperator() == CompoundCriteria.OR) {

            List<Criteria> criteriasLevel1 = ((CompoundCriteria) filterCriteria).getCriteria();

            for (Criteria criteria1 : criteriasLevel1) {
                if (criteria1 instanceof CompoundCriteria && ((CompoundCriteria) criteria1).getOperator() == CompoundCriteria.AND) {
                    parseANDCompoundedCriteria(criteria1, vqbConfig, criteriasLevel1.indexOf(criteria1), filterType, connectionName);
                } else {
                    parseFilterCriteria(criteria1, vqbConfig, criteriasLevel1.indexOf(criteria1), filterType, connectionName);
                }
            }
        } else if (filterCriteria instanceof CompoundCriteria && ((CompoundCriteria) filterCriteria).getOperator() == CompoundCriteria.AND) {

            parseANDCompoundedCriteria(filterCriteria, vqbConfig, 0, filterType, connectionName);
        } else {
            parseFilterCriteria(filterCriteria, vqbConfig, 0, filterType, connectionName);
        }
    }

    /**
     * Every conjunct goes into the same column. A nested group, such as an OR inside the AND, is
     * handed to the field-level handler to be kept on one field.
     */
    private void parseANDCompoundedCriteria(Criteria criteria, VQBConfig vqbConfig, int criteriaIndex, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        List<Criteria> criteriasLevel2 = ((CompoundCriteria) criteria).getCriteria();

        for (Criteria fieldLevelCriteria : criteriasLevel2) {
            if (fieldLevelCriteria instanceof CompoundCriteria) {
                parseFieldLevelCompoundCriteria((CompoundCriteria) fieldLevelCriteria, vqbConfig, criteriaIndex, filterType, connectionName);
            } else {
                parseFilterCriteria(fieldLevelCriteria, vqbConfig, criteriaIndex, filterType, connectionName);
            }
        }
    }

    /**
     * Stores a nested group such as "(price > 10 OR price < 5)" on one field. The first criterion
     * is parsed normally, which finds or creates the field and adds "> 10". The remaining criteria
     * are joined as text with the group's operator, and every "fieldName " prefix is removed,
     * leaving "< 5". That text is then added in the same column with the operator "OR". A compound
     * first criterion recurses and yields the field of its first leaf.
     */
    private VQBField parseFieldLevelCompoundCriteria(CompoundCriteria fieldlevelCompoundCriteria, VQBConfig vqbConfig, int criteriaColumnIndex, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        String remainingCriteriaSql = "";
        String logicalOperator = fieldlevelCompoundCriteria.getOperator() == CompoundCriteria.OR ? "OR" : "AND";

        List<Criteria> fieldlevelCriterias = fieldlevelCompoundCriteria.getCriteria();
        // remove(0) changes the criteria list inside the parsed query. After this, the loop below
        // sees only the remaining items, and the first of those has index 0, so no operator is put
        // before it.
        Criteria firstCriteria = fieldlevelCriterias.remove(0);

        VQBField vqbField;

        if (firstCriteria instanceof CompoundCriteria) {
            vqbField = parseFieldLevelCompoundCriteria((CompoundCriteria) firstCriteria, vqbConfig, criteriaColumnIndex, filterType, connectionName);
        } else {
            vqbField = parseFilterCriteria(firstCriteria, vqbConfig, criteriaColumnIndex, filterType, connectionName);
        }

        for (Criteria fieldLevelCriteria : fieldlevelCriterias) {
            if (fieldlevelCriterias.indexOf(fieldLevelCriteria) > 0) {
                remainingCriteriaSql += " " + logicalOperator + " ";
            }
            remainingCriteriaSql += fieldLevelCriteria.toString();
        }

        remainingCriteriaSql = remainingCriteriaSql.replace(vqbField.getFieldName() + " ", "");

        vqbField.addCriteriaByIndex(remainingCriteriaSql, criteriaColumnIndex, logicalOperator);

        return vqbField;
    }

    /**
     * Unwraps a NotCriteria once and passes a negation flag; any other criteria goes straight to
     * the simple handler.
     */
    private VQBField parseFilterCriteria(Criteria filterCriteria, VQBConfig vqbConfig, int criteriaColumnIndex, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (filterCriteria instanceof NotCriteria) {
            return parseNotCriteria((NotCriteria) filterCriteria, vqbConfig, criteriaColumnIndex, filterType, connectionName);
        } else {
            return parseSimpleCriteria(filterCriteria, vqbConfig, false, criteriaColumnIndex, filterType, connectionName);
        }
    }

    private VQBField parseNotCriteria(NotCriteria notCriteria, VQBConfig vqbConfig, int criteriaColumnIndex, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (notCriteria.getCriteria() instanceof CompoundCriteria) {
            // NOT over an AND/OR group cannot be held in the grid, so the whole parse is rejected.
            throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("Invalid criteria in sql for: %s", notCriteria.toString()));
        } else {
            // The inner criteria is parsed with isNegated true, so "NOT " is put before its text.
            return parseSimpleCriteria(notCriteria.getCriteria(), vqbConfig, true, criteriaColumnIndex, filterType, connectionName);
        }
    }

    /**
     * Builds criteria text made of the operator and the right-hand side, while the left-hand
     * expression identifies the field. For example, "qty = 5" gives "= 5", and "d BETWEEN 1 AND 9"
     * gives "Between 1 And 9". The text is added to the found or created field in the given column
     * with "And".
     */
    private VQBField parseSimpleCriteria(Criteria simpleCriteria, VQBConfig vqbConfig, boolean isNegated, int criteriaColumnIndex, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        String criteriaExpression = null;
        Expression leftElementExpression = null;

        if (simpleCriteria instanceof CompareCriteria) {
            criteriaExpression = ((CompareCriteria) simpleCriteria).getOperatorAsString() + " " + ((CompareCriteria) simpleCriteria).getRightExpression();
            leftElementExpression = ((CompareCriteria) simpleCriteria).getLeftExpression();
        } else if (simpleCriteria instanceof SetCriteria) {
            SetCriteria setCriteria = (SetCriteria) simpleCriteria;
            String setOperator = setCriteria.isNegated() ? "Not In" : "In";
            // The value collection prints as "[1, 2]", so "In[1, 2]" becomes "In (1, 2)" after the
            // bracket replacements.
            criteriaExpression = (setOperator + setCriteria.getValues()).replace("[", " (").replace("]", ")");
            leftElementExpression = setCriteria.getExpression();
        } else if (simpleCriteria instanceof MatchCriteria) {
            MatchCriteria matchCriteria = (MatchCriteria) simpleCriteria;
            String matchOperator = matchCriteria.isNegated() ? "Not Like" : "Like";
            criteriaExpression = matchOperator + " " + matchCriteria.getRightExpression();
            leftElementExpression = matchCriteria.getLeftExpression();
        } else if (simpleCriteria instanceof BetweenCriteria) {
            BetweenCriteria betweenCriteria = (BetweenCriteria) simpleCriteria;
            String betweenOperator = betweenCriteria.isNegated() ? "Not Between" : "Between";
            criteriaExpression = betweenOperator + " " + betweenCriteria.getLowerExpression() + " And " + betweenCriteria.getUpperExpression();
            leftElementExpression = betweenCriteria.getExpression();
        } else if (simpleCriteria instanceof IsNullCriteria) {
            IsNullCriteria isNullCriteria = (IsNullCriteria) simpleCriteria;
            criteriaExpression = isNullCriteria.isNegated() ? "Is Not Null" : "Is Null";
            leftElementExpression = isNullCriteria.getExpression();
        } else if (simpleCriteria instanceof SubquerySetCriteria) {
            SubquerySetCriteria subquerySetCriteria = (SubquerySetCriteria) simpleCriteria;
            String setOperator = subquerySetCriteria.isNegated() ? "Not In" : "In";
            // The subquery is kept as its printed SQL inside parentheses and is not converted into
            // a nested config.
            criteriaExpression = setOperator + " (" + subquerySetCriteria.getCommand().toString() + ")";
            leftElementExpression = subquerySetCriteria.getExpression();
        } else if (simpleCriteria instanceof ExpressionCriteria) {
            // A bare boolean expression has no field-operator-value form that the grid can hold,
            // so the whole parse is rejected.
            throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, String.format("Invalid criteria in sql for: %s", simpleCriteria.toString()));
        }
        // This prefix comes from an enclosing NOT, separate from each criteria's own negation
        // flag; for example "NOT (qty = 5)" gives "NOT = 5".
        if (isNegated) {
            criteriaExpression = "NOT " + criteriaExpression;
        }
        VQBField vqbField = getVQBField(leftElementExpression, vqbConfig, filterType, connectionName);

        vqbField.addCriteriaByIndex(criteriaExpression, criteriaColumnIndex, "And");
        return vqbField;
    }

    /**
     * Finds or creates the field that a filter applies to. A column matches the first
     * non-aggregate field with the same name whose target is unset or is this filter type. An
     * aggregate must also match the aggregate string exactly, with case counted. When nothing
     * matches, a new non-selected field is added. In every case the target is then set, so a
     * column already claimed by WHERE gets a second field when HAVING also filters it.
     */
    private VQBField getVQBField(Expression expression, VQBConfig vqbConfig, FilterType filterType, String connectionName) throws VisualQueryBuilderConfigurationException {

        VQBField vqbField = null;
        String elementName = null;
        String aggregate = null;

        List<VQBField> matchingVqbFields = null;

        if (expression instanceof ElementSymbol) {
            elementName = ((ElementSymbol) expression).getName();
            matchingVqbFields = findExistingVQBFieldsByFieldName(elementName, vqbConfig.getFields());

            if (!matchingVqbFields.isEmpty()) {
                Optional<VQBField> vqbFieldOpt = matchingVqbFields.stream()
                        .filter(vField -> vField.getAggregate() == null
                        && (vField.getCriteriaFor() == null || vField.getCriteriaFor().equals(filterType.getType()))).findFirst();
                if (vqbFieldOpt.isPresent()) {
                    vqbField = vqbFieldOpt.get();
                }
            }
        } else if (expression instanceof AggregateSymbol) {
            AggregateSymbol aggregateSymbol = (AggregateSymbol) expression;
            // An aggregate in a filter must take a plain column as its first argument, or this
            // cast fails. One with no arguments, such as COUNT(*), stands for field "*" as in
            // parseSelect.
            elementName = aggregateSymbol.getArgs().length == 0 ? "*" : ((ElementSymbol) aggregateSymbol.getArg(0)).getName();
            final String aggr = aggregateSymbol.isDistinct() ? aggregateSymbol.getName() + " Distinct" : aggregateSymbol.getName();
            matchingVqbFields = findExistingVQBFieldsByFieldName(elementName, vqbConfig.getFields());

            if (!matchingVqbFields.isEmpty()) {
                Optional<VQBField> vqbFieldOpt
                        = matchingVqbFields.stream().filter(vField -> vField.getAggregate() != null && vField.getAggregate().equals(aggr)
                        && (vField.getCriteriaFor() == null || vField.getCriteriaFor().equals(filterType.getType()))).findFirst();
                if (vqbFieldOpt.isPresent()) {
                    vqbField = vqbFieldOpt.get();
                } else {
                    aggregate = aggr;
                }
            } else {
                aggregate = aggr;
            }
        }
        if (vqbField == null) {
            FullyQualifiedField fullyQualifiedField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                    elementName, vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
            vqbField = new VQBField(fullyQualifiedField.getFullyQualifiedQuotedFieldName(), fullyQualifiedField, false);
            vqbField.setAggregate(aggregate);
            vqbConfig.addVqbField(vqbField);
        }
        vqbField.setCriteriaFor(filterType.getType());
        return vqbField;
    }

    /**
     * Matching ignores case. A dotted name is split at its last dot. In "dbo.orders.id" the field
     * part is "id", and the qualifier "dbo.orders" may match the alias, the table name or the
     * fully qualified table name. A bare name matches that column in any table. fieldName must not
     * be null.
     */
    private List<VQBField> findExistingVQBFieldsByFieldName(String fieldName, List<VQBField> vqbFields) {

        List<VQBField> matchingVqbFields = new ArrayList<>();

        if (fieldName.contains(".")) {

            String fieldNm = StringUtils.substringAfterLast(fieldName, ".");
            String fieldQualifier = StringUtils.substringBeforeLast(fieldName, ".");

            matchingVqbFields = vqbFields.stream()
                    .filter(vField -> vField.getFullyQualifiedField().getFieldName().equalsIgnoreCase(fieldNm)
                    && (vField.getFullyQualifiedField().getTableAlias() != null
                    && vField.getFullyQualifiedField().getTableAlias().equalsIgnoreCase(fieldQualifier)
                    || vField.getFullyQualifiedField().getTableName().equalsIgnoreCase(fieldQualifier)
                    || vField.getFullyQualifiedField().getFullyQualifiedTableName().equalsIgnoreCase(fieldQualifier)))
                    .collect(Collectors.toList());
        } else {
            matchingVqbFields = vqbFields.stream()
                    .filter(vField -> vField.getFullyQualifiedField().getFieldName().equalsIgnoreCase(fieldName))
                    .collect(Collectors.toList());
        }

        return matchingVqbFields;
    }

    /**
     * Each GROUP BY item must be a plain column or reference. The lookup tries a non-aggregate
     * field by name first, then an exact, case-sensitive alias, and otherwise adds a new field.
     * The grouping flag moves the field's default target to groups in createConfig; for example,
     * "GROUP BY c" with "cust AS c" reuses the aliased field.
     */
    private void parseGroupBy(GroupBy groupBy, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (groupBy == null) {
            return;
        }

        for (Expression groupByExpression : groupBy.getSymbols()) {

            VQBField vqbField = null;
            String groupByFieldName = ((ElementSymbol) groupByExpression).getName();

            List<VQBField> matchingVqbFields = findExistingVQBFieldsByFieldName(groupByFieldName, vqbConfig.getFields());

            Optional<VQBField> vqbFieldOpt
                    = matchingVqbFields.stream().filter(vField -> vField.getAggregate() == null).findFirst();

            if (!vqbFieldOpt.isPresent()) {
                Optional<VQBField> vqbFieldOptByAlias
                        = vqbConfig.getFields().stream().filter(field -> field.getAlias() != null
                        && field.getAlias().equals(groupByFieldName) && field.getAggregate() == null).findFirst();

                if (!vqbFieldOptByAlias.isPresent()) {
                    FullyQualifiedField fullyQualifiedField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                            groupByFieldName, vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
                    vqbField = new VQBField(fullyQualifiedField.getFullyQualifiedQuotedFieldName(), fullyQualifiedField, false);
                    vqbConfig.addVqbField(vqbField);
                } else {
                    vqbField = vqbFieldOptByAlias.get();
                }
            } else {
                vqbField = vqbFieldOpt.get();
            }
            vqbField.setGrouping(true);
        }
    }

    /**
     * Attaches the sort direction and position to a field, reusing a matching field where
     * possible. A column with no name match falls back to an alias match. With several name
     * matches, the first field without an alias is chosen, and a single match is used directly. An
     * aggregate item must match on its aggregate string ignoring case, by field name or, when no
     * name matches, by alias.
     */
    private void parseOrderBy(OrderBy orderBy, VQBConfig vqbConfig, String connectionName) throws VisualQueryBuilderConfigurationException {

        if (orderBy == null) {
            return;
        }

        String orderByItemName = null;
        String aggregate = null;
        VQBField vqbField = null;

        for (OrderByItem orderByItem : orderBy.getOrderByItems()) {

            // Reset for each item, so a previous item's match or aggregate does not carry over.
            aggregate = null;
            vqbField = null;

            if (orderByItem.getSymbol() instanceof ElementSymbol) {

                orderByItemName = ((ElementSymbol) orderByItem.getSymbol()).getName();
                String orderByItemNm = orderByItemName;

                final List<VQBField> matchingVqbFields = findExistingVQBFieldsByFieldName(orderByItemName, vqbConfig.getFields());

                if (matchingVqbFields.isEmpty()) {
                    Optional<VQBField> vqbFieldByAlias
                            = vqbConfig.getFields().stream().filter(field -> field.getAlias() != null
                                    && field.getAlias().equals(orderByItemNm))
                            .findFirst();
                    if (vqbFieldByAlias.isPresent()) {
                        vqbField = vqbFieldByAlias.get();
                    }
                } else if (matchingVqbFields.size() > 1) {

                    Optional<VQBField> vqbFieldAliasNull = matchingVqbFields.stream()
                            .filter(field -> field.getAlias() == null)
                            .findFirst();

                    if (vqbFieldAliasNull.isPresent()) {
                        vqbField = vqbFieldAliasNull.get();
                    }
                } else {
                    vqbField = matchingVqbFields.get(0);
                }

            } else if (orderByItem.getSymbol() instanceof ExpressionSymbol
                    && ((ExpressionSymbol) orderByItem.getSymbol()).getExpression() instanceof AggregateSymbol) {

                AggregateSymbol aggregateSymbol = (AggregateSymbol) ((ExpressionSymbol) orderByItem.getSymbol()).getExpression();
                // The same "Name Distinct" form and "*" for no arguments as in parseSelect.
                aggregate = aggregateSymbol.isDistinct() ? aggregateSymbol.getName() + " Distinct" : aggregateSymbol.getName();
                // Like getVQBField, an aggregate's first argument must be a plain column for this
                // cast to succeed.
                orderByItemName = aggregateSymbol.getArgs().length == 0 ? "*" : ((ElementSymbol) aggregateSymbol.getArg(0)).getName();

                String orderByItemNm = orderByItemName;
                final String aggr = aggregate;
                Optional<VQBField> vqbFieldOpt = null;

                List<VQBField> matchingVqbFields = findExistingVQBFieldsByFieldName(orderByItemName, vqbConfig.getFields());

                if (!matchingVqbFields.isEmpty()) {
                    vqbFieldOpt = matchingVqbFields.stream().filter(vField -> vField.getAggregate() != null
                            && vField.getAggregate().equalsIgnoreCase(aggr)).findFirst();
                }
                if (matchingVqbFields.isEmpty()) {
                    vqbFieldOpt = vqbConfig.getFields().stream().filter(field -> field.getAlias() != null
                            && field.getAlias().equals(orderByItemNm) && field.getAggregate() != null
                            && field.getAggregate().equalsIgnoreCase(aggr)).findFirst();
                }
                if (vqbFieldOpt.isPresent()) {
                    vqbField = vqbFieldOpt.get();
                }
            }

            // Unmatched items become new non-selected fields, carrying the aggregate when the item
            // had one.
            if (vqbField == null) {
                FullyQualifiedField fullyQualifiedField = sqlQueryIdentiferResolver.getFullyQualifiedField(
                        orderByItemName, vqbConfig.getEntityMetadataMap(), vqbConfig.getFromClauseTablesList(), connectionName, vqbConfig.getQuoteString());
                vqbField = new VQBField(fullyQualifiedField.getFullyQualifiedQuotedFieldName(), fullyQualifiedField, false);
                vqbField.setAggregate(aggregate);
                vqbConfig.addVqbField(vqbField);
            }

            vqbField.setSortType(orderByItem.isAscending() ? "Ascending" : "Descending");
            // The position is 1-based and taken from the first equal item. For example, "ORDER BY
            // name DESC, SUM(qty)" gives name "Descending" "1" and the SUM field "Ascending" "2".
            vqbField.setSortOrder(String.valueOf(orderBy.getOrderByItems().indexOf(orderByItem) + 1));
        }
    }

    /**
     * Only the first quote style found in the list is rewritten. Every occurrence of it becomes a
     * double quote, and for "[" every "]" does too, so "[Order Details]" becomes "Order Details"
     * in double quotes. If both styles appear, backticks are left unchanged.
     */
    private String replaceIdentifierQuotes(String sql) {
        String sqlToParse = sql;

        Optional<String> quoteStringOpt = identifierQuoteStringList.stream()
                .filter(quoteString -> sql.contains(quoteString))
                .findFirst();

        if (quoteStringOpt.isPresent()) {
            sqlToParse = sqlToParse.replace(quoteStringOpt.get(), "\"");
            sqlToParse = quoteStringOpt.get().equals("[") ? sqlToParse.replace("]", "\"") : sqlToParse;
        }

        return sqlToParse;
    }

    /**
     * Each TOP clause is lowercased, its spaces become underscores, and a comma is appended, so
     * the parser reads it as a leading select column. For example "SELECT TOP 10 name" becomes
     * "SELECT top_10, name". The matcher is rebuilt on the new string after each replacement. The
     * loop ends because the rewritten form has no space after "top" and no longer matches.
     */
    private String handleTopOperator(String sql) {

        Matcher topOperatorMatcher = Pattern.compile(topOperatorRegex, Pattern.CASE_INSENSITIVE).matcher(sql);

        while (topOperatorMatcher.find()) {
            sql = topOperatorMatcher.replaceFirst(StringUtils.replace(topOperatorMatcher.group().toLowerCase(), " ", "_") + ",");

            topOperatorMatcher = Pattern.compile(topOperatorRegex, Pattern.CASE_INSENSITIVE).matcher(sql);
        }

        return sql;
    }

    /**
     * The two filter targets. Their type strings are what is stored as a field's criteriaFor and
     * compared with equals when fields are matched.
     */
    private enum FilterType {

        where("For values"),
        having("For groups");

        private String type;

        public String getType() {
            return type;
        }

        FilterType(String type) {
            this.type = type;
        }
    }

    /**
     * Must be called before parse, because every table and field lookup goes through this
     * resolver.
     */
    public void setSqlQueryIdentiferResolver(SqlQueryIdentiferResolver sqlQueryIdentiferResolver) {
        this.sqlQueryIdentiferResolver = sqlQueryIdentiferResolver;
    }
}
