/*
 * Turns a VQBConfig into SQL text and collects the named parameters that the text refers to. build
 * joins the clauses in a fixed order: Select, From, Where, Group By, Having, Order By, Limit. Each
 * clause builder returns an empty string when it has nothing to add. A single Query is shared
 * across one build: subqueries in From and "?" criteria both add their parameters to it. Nested
 * subqueries go back through build, and any exception becomes a configuration exception.
 */
package com.pb.spectrum.query.vqb;

import com.pb.spectrum.query.vqb.entities.FromJoin;
import com.pb.spectrum.query.vqb.entities.FromJoinOn;
import com.pb.spectrum.query.vqb.entities.FromSubquery;
import com.pb.spectrum.query.vqb.entities.FromUnary;
import com.pb.spectrum.query.vqb.entities.Operator;
import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.QueryParameter;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBField;
import com.pb.spectrum.query.vqb.entities.VQBFieldCriteria;
import com.pb.spectrum.query.vqb.entities.VQBFrom;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SqlQueryBuilder {

  private static String SPACE = " ";
  /**
   * These labels are matched against each field's criteriaFor value, so they decide whether a
   * criterion goes to Where or to Having.
   */
  private static String FOR_WHERE = "For values";
  private static String FOR_HAVING = "For groups";

  public Query build(VQBConfig vqbConfig) throws VisualQueryBuilderConfigurationException {
    String sql = null;
    Query query = new Query();

    try {
      sql = buildSelect(vqbConfig);
      // The From clause is built before the criteria, so parameters from subqueries reach the
      // Query before the parameters from this level's own criteria.
      sql += buildFrom(vqbConfig.getFrom(), query);
      sql += buildCriteria(vqbConfig, query, FOR_WHERE);
      sql += buildGroupBy(vqbConfig);
      sql += buildCriteria(vqbConfig, query, FOR_HAVING);
      sql += buildOrderBy(vqbConfig);
      sql += buildLimit(vqbConfig);
      query.setSql(sql);
    } catch (Exception e) {
      // Every failure becomes a CONFLICT with the original message, including failures from a
      // nested subquery build and a missing sort order.
      throw new VisualQueryBuilderConfigurationException(ErrorCode.CONFLICT, e.getMessage());
    }
    return query;
  }

  private String buildSelect(VQBConfig vqbConfig) {

    if (vqbConfig.getFields() == null || vqbConfig.getFields().isEmpty()) return "";

    List<VQBField> selectedFields = vqbConfig.getFields().stream()
      .filter(vField -> vField.isSelected())
      .collect(Collectors.toList());

    if (selectedFields.isEmpty()) return "";

    String sql = "Select";

    // If the select type is null or anything other than DISTINCT or ALL, no modifier is added.
    if (vqbConfig.getSelectType() != null && vqbConfig.getSelectType().equals(VQBConfig.SelectType.DISTINCT))
      sql += " DISTINCT";
    else if (vqbConfig.getSelectType() != null && vqbConfig.getSelectType().equals(VQBConfig.SelectType.ALL))
      sql += " ALL";

    // TOP goes right after the select modifier. The LIMIT form is added at the end by buildLimit
    // instead, and the single row limit type picks one of the two.
    if (vqbConfig.getRowLimitType() != null && vqbConfig.getRowLimitType().equals(VQBConfig.RowLimitType.TOP))
      sql += " TOP " + vqbConfig.getRowLimit();

    for (VQBField selectedField : selectedFields) {
      // Fields are found by their position in the list, so every field except the first gets a
      // leading comma. For example, fields a and b, where b has alias x, give "Select a, b As x".
      if (selectedFields.indexOf(selectedField) > 0)
        sql += ",";

      sql += SPACE;

      if (!StringUtils.isBlank(selectedField.getAggregate())) {
        sql += getAggregatedFieldName(selectedField);
      }
      else
        sql += selectedField.getFieldName();

      if (!StringUtils.isBlank(selectedField.getAlias())) {
        sql += String.format(" As %s", selectedField.getAlias());
      }
    }

    return sql;
  }


  /**
   * Builds entries separated by commas, for example " From t1 a, (sub) As s".
   */
  private String buildFrom(List<VQBFrom> vqbFromList, Query query) throws Exception {

    if (vqbFromList == null || vqbFromList.isEmpty()) return "";

    String sql = " From";

    for (VQBFrom vqbFrom : vqbFromList) {
      String comma = (vqbFromList.indexOf(vqbFrom) > 0) ? "," : "";
      sql += String.format("%s %s", comma, buildFromClause(vqbFrom, query));
    }

    return sql;
  }

  /**
   * Works recursively, so either side of a join can itself be a join or a subquery. Any other
   * subtype gives an empty string.
   */
  private String buildFromClause(VQBFrom vqbFrom, Query query) throws VisualQueryBuilderConfigurationException {
    String sql = "";

    if (vqbFrom instanceof FromJoin) {
      String leftClause = buildFromClause(((FromJoin) vqbFrom).getLeftClause(), query);
      String rightClause = buildFromClause(((FromJoin) vqbFrom).getRightClause(), query);

      String joinOn = "";
      List<FromJoinOn> joinOnList = ((FromJoin) vqbFrom).getInnerJoinOn();

      for (FromJoinOn fromJoinOn : joinOnList) {
        String andOperator =  (joinOnList.indexOf(fromJoinOn) > 0) ? " And " : "";

        // For a left side "t1 a", a right side "t2 b" and pairs a.id/b.id and a.k/b.k, this gives
        // "t1 a Inner Join t2 b On a.id = b.id And a.k = b.k".
        joinOn += String.format("%s%s = %s", andOperator, fromJoinOn.getLeftTableField(), fromJoinOn.getRightTableField());
      }
      sql = String.format("%s Inner Join %s On %s", leftClause, rightClause, joinOn);
    }

    else if (vqbFrom instanceof FromUnary) {
      String tableAlias = ((FromUnary)vqbFrom).getTableAlias() != null ? " " + ((FromUnary)vqbFrom).getTableAlias() : "";

      sql = String.format("%s%s",((FromUnary)vqbFrom).getTableName(), tableAlias);
    }

    else if (vqbFrom instanceof FromSubquery) {
      String subqueryAlias = ((FromSubquery) vqbFrom).getSubqueryAlias() != null ? " As " + ((FromSubquery) vqbFrom).getSubqueryAlias() : "";

      // The subquery goes through the public build, and its parameters are copied into the outer
      // Query so the caller sees every placeholder used in the final SQL.
      Query subquery = build(((FromSubquery) vqbFrom).getSubqueryConfig());
      subquery.getQueryParameters().forEach(query::addQueryParameter);

      sql = String.format("(%s)%s",  subquery.getSql(), subqueryAlias);
    }

    return sql;
  }

  private String buildGroupBy(VQBConfig vqbConfig) {

    if (vqbConfig.getFields() == null || vqbConfig.getFields().isEmpty()) return "";

    List<VQBField> vqbGroupByFields = vqbConfig.getFields().stream()
      .filter(vField -> vField.isGrouping())
      .collect(Collectors.toList());

    if (vqbGroupByFields.isEmpty()) return "";

    String sql = " Group By";

    for (VQBField vqbField : vqbGroupByFields) {
      String comma = (vqbGroupByFields.indexOf(vqbField) > 0) ? "," : "";

      sql += String.format("%s %s", comma, vqbField.getFieldName());
    }

    return sql;
  }

  /**
   * Keeps only fields with a non-blank sort type, then takes them by sortOrder "1", "2", and so on
   * up to their count. Those orders must be exactly 1 to n, or get() throws.
   */
  private String buildOrderBy(VQBConfig vqbConfig) {

    if (vqbConfig.getFields() == null || vqbConfig.getFields().isEmpty()) return "";

    List<VQBField> vqbOrderByFields = vqbConfig.getFields().stream()
      .filter(vField -> !StringUtils.isBlank(vField.getSortType()))
      .collect(Collectors.toList());

    if (vqbOrderByFields.isEmpty()) return "";

    String sql = " Order By";

    int sortOrder = 1;
    while (sortOrder <= vqbOrderByFields.size()) {

      String comma = (sortOrder > 1) ? "," : "";

      final int order = sortOrder;
      VQBField vqbField = vqbOrderByFields.stream()
          .filter(vField -> (vField.getSortOrder() != null && vField.getSortOrder().equals(String.valueOf(order))))
          .findFirst()
          .get();

      // The alias is used only for a selected field that has one. Otherwise the aggregate
      // expression or the plain name is used.
      String orderByFieldName = (!StringUtils.isBlank(vqbField.getAlias()) && vqbField.isSelected()) ? vqbField.getAlias() : getAggregatedFieldName(vqbField);

      // Any value other than "Descending" sorts ascending, which leaves a trailing space: " Order
      // By x Desc, y ".
      String sortType = vqbField.getSortType().equals("Descending") ? "Desc" : "";

      sql += String.format("%s %s %s", comma, orderByFieldName, sortType);

      sortOrder += 1;
    }

    return sql;
  }

  /**
   * Treats each field's criteria list as a column of a grid. Row i takes the i-th criterion of
   * every field and joins them with And, and the rows are joined with Or. For example, a = ["> 1",
   * "< 0"] and b = ["= 2"] give " Where (a > 1 And b = 2) Or (a < 0)". With a single row there are
   * no parentheses: " Where a > 1 And b = 2".
   */
  private String buildCriteria(VQBConfig vqbConfig, Query query, String criteriaFor) {

    if (vqbConfig.getFields() == null || vqbConfig.getFields().isEmpty()) return "";

    List<VQBField> vqbFieldsWithCriteria = vqbConfig.getFields().stream()
      .filter(vField ->
        vField.getCriteriaFor().equals(criteriaFor)
        && vField.getCriterias() != null
        && !vField.getCriterias().isEmpty())
      .collect(Collectors.toList());

    if (vqbFieldsWithCriteria.isEmpty()) return "";

    String sql = criteriaFor.equals(FOR_WHERE) ? " Where" : " Having";

    // The number of Or rows is the length of the longest criteria list.
    VQBField maxCritsVqbField = Collections.max(vqbFieldsWithCriteria , Comparator.comparing(vField -> vField.getCriterias().size()));
    int totalORColumns = maxCritsVqbField.getCriterias().size();
    int orCounter = 1;

    while (orCounter <= totalORColumns) {

      // Set by the first non-blank criterion in a row, so the And goes only between criteria.
      boolean firstItem = false;

      String orColumnSql = " ";

      if (totalORColumns > 1)
        orColumnSql = (orCounter > 1) ?  " Or (" : " (";

      for (VQBField vqbField : vqbFieldsWithCriteria) {
        if (orCounter > vqbField.getCriterias().size()) continue; // if the total number of criteria for this column is less

        VQBFieldCriteria vqbFieldCriteria = vqbField.getCriterias().get(orCounter - 1);

        String criteria = vqbFieldCriteria.getCriteriaString();

        if (StringUtils.isBlank(vqbFieldCriteria.getCriteriaString())) continue;  //if this criteria is blank

        String andOperator = " And ";

        if (!firstItem) {
          andOperator = "";
          firstItem = true;
        }

        String fieldName = vqbField.getFieldName();

        if (criteriaFor.equals(FOR_HAVING) && vqbField.getAggregate() != null)
          fieldName = getAggregatedFieldName(vqbField);

        // A criterion that is only "?" once whitespace is removed becomes a placeholder "field op
        // #{name}" instead of literal text.
        if (StringUtils.deleteWhitespace(criteria).equals("?")) {

          QueryParameter vqbQueryParameter;

          // A parameter declared in the config with the same id takes priority over a generated
          // one.
          Optional<QueryParameter> optQueryParameter = vqbConfig.getQueryParameters()
              .stream()
              .filter(queryParam -> queryParam.getId().equals(vqbFieldCriteria.getParameterId()))
              .findFirst();

          if (optQueryParameter.isPresent())
            vqbQueryParameter = optQueryParameter.get();

          else {
            // The suffix counts the parameters already registered whose names contain this field
            // name, plus one. A second "?" on price therefore becomes price2. Generated parameters
            // default to EQUALS.
            int paramSuffix = query.getQueryParameters().stream()
                .filter(param -> param.getParameterName().contains(vqbField.getFullyQualifiedField().getFieldName()))
                .collect(Collectors.toList()).size() + 1;

            String parameterName = vqbField.getFullyQualifiedField().getFieldName() + paramSuffix;

            vqbQueryParameter = new QueryParameter(
              vqbField.getFullyQualifiedField().getFieldName(),
              vqbField.getFullyQualifiedField().getFullyQualifiedTableName(),
              parameterName,
              vqbField.getFullyQualifiedField().getDataType()
            );

            vqbQueryParameter.setId(vqbFieldCriteria.getParameterId());
            vqbQueryParameter.setOperator(Operator.OperatorType.EQUALS.getOperator());
          }

          query.addQueryParameter(vqbQueryParameter);

          criteria = String.format("%s %s #{%s}", fieldName, vqbQueryParameter.getOperator().getSqlName(), vqbQueryParameter.getParameterName());
        }
        else {
          // A leading NOT moves ahead of the field name, so "not like 'x%'" on f becomes "NOT f
          // like 'x%'".
          if (criteria.toUpperCase().startsWith("NOT")) {
            criteria = String.format("NOT %s %s", fieldName,
                StringUtils.replaceOnceIgnoreCase(criteria, "NOT", "").trim());
          } else {
            criteria = String.format("%s %s", fieldName, criteria);
          }
        }

        // Compound criteria are wrapped so their inner And or Or does not mix with the row's And
        // joins. For example, "between 1 and 5" on f becomes "(f between 1 and 5)".
        criteria = (criteria.toUpperCase().contains(" AND ") || criteria.toUpperCase().contains(" OR ")) ?
          String.format("(%s)", criteria) : criteria;

        orColumnSql += String.format("%s%s", andOperator, criteria);
      }

      sql += orColumnSql;

      if (totalORColumns > 1)
        sql += ")";

      orCounter += 1;
    }

    return sql;
  }

  private String buildLimit(VQBConfig vqbConfig) {
    String sql = "";

    // LIMIT is added after Order By, at the very end of the statement.
    if (vqbConfig.getRowLimitType() != null && vqbConfig.getRowLimitType().equals(VQBConfig.RowLimitType.LIMIT))
      sql += " LIMIT " + vqbConfig.getRowLimit();

    return sql;
  }

  private String getAggregatedFieldName(VQBField vqbField) {

    if (StringUtils.isBlank(vqbField.getAggregate()))
      return vqbField.getFieldName();

    // The first word of the aggregate is the function name. "Count Distinct" on id gives
    // "Count(Distinct id)", while an aggregate of exactly "Distinct" gets no inner Distinct.
    String aggregate = StringUtils.substringBefore(vqbField.getAggregate(), SPACE);

    String distinct = (!vqbField.getAggregate().equalsIgnoreCase("Distinct") && vqbField.getAggregate().contains("Distinct")) ? "Distinct " : "";

    return String.format("%s(%s%s)", aggregate, distinct, vqbField.getFieldName());
  }
}
