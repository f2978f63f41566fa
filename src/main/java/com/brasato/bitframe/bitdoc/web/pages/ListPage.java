/*
 * Serves the list view for one record type named by the "type" request parameter, and answers each
 * request with a paged HTML table, a chart, or an Excel download. processRequest resolves the
 * class and calls getResultsFilter, which turns request parameters, text search and per-user
 * access rules into one SQL condition with ordering and paging. processRequest then ANDs in the
 * selected sidebar module's condition, loads and counts the rows, and fills the shared page model
 * through addToModel. getContent renders a page template with that model and wraps the result in a
 * layout. Export mode sends the chosen fields through docsToXls and streams the workbook with
 * writeReport, while chart mode builds Chart objects and label/data/colour dataset maps instead of
 * loading rows.
 */
package com.brasato.bitframe.bitdoc.web.pages;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.UsesTimePicker;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DataConsoleMultiClientUser;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.bitdoc.web.DataConsolePage;
import com.brasato.bitframe.chart.BarChart;
import com.brasato.bitframe.chart.Chart;
import com.brasato.bitframe.chart.LineChart;
import com.brasato.bitframe.chart.PieChart;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.dbm.ResultsFilter;
import com.brasato.bitframe.dbm.SQLQueryCondition;
import com.brasato.bitframe.template.Builder;
import com.brasato.bitframe.utils.PageCounter;
import com.brasato.bitframe.utils.PageUrl;
import com.brasato.bitframe.utils.PagingUtil;
import com.brasato.bitframe.utils.Util;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Request handler for the list screen; the parameter, cookie, model, response and render helpers
 * it calls are inherited through DataConsolePage.
 */
public class ListPage extends DataConsolePage {

  /**
   * Returns the raw "type" parameter, which names the record type; it is null when the request
   * does not carry it.
   */
  public String getType() {
    return getParam("type");
  }

  /**
   * Finds the sidebar module whose id is in "mod_id", defaulting to "main", among the modules
   * DataModule lists for the class, and ANDs that module's condition strings into one condition.
   * It returns null when the module has no conditions and also on any exception, for example when
   * the id is unknown, modules.get gives null and module.get throws.
   */
  public SQLQueryCondition sidebarModuleCondition(Class cls) {
    try {
      String sidebarModuleId = getParam("mod_id");
      LinkedHashMap<String, Map> modules = DataModule.sideBarModules(cls);
      if (sidebarModuleId == null) {
        sidebarModuleId = "main";
      }
      // The chosen id is stored before the lookup, so the sidebar highlights the requested module
      // even when the lookup then fails.
      addToModel("selectedSidebarModuleId", sidebarModuleId);
      Map<String, Object> module = modules.get(sidebarModuleId);
      List<String> conditions = (List<String>) module.get("conditions");
      if (conditions == null || conditions.isEmpty()) {
        return null;
      }
      return SQLQueryCondition.complexAND(conditions.toArray(new String[conditions.size()]));
    } catch (Exception ex) {
      return null;
    }
  }

  @Override
  public void processRequest(Loginable user) throws ServletException, IOException {

    // The cast assumes the page runs on a BitframeDatabase, whose classByDocType maps the type
    // string to the record class used everywhere below.
    BitframeDatabase db = (BitframeDatabase) getDatabase();
    String type = getType();
    Class cls = db.classByDocType(type);

    // A missing page number means the first page; getResultsFilter only turns the page into a skip
    // when a limit is set.
    Integer page = getIntParam("page");
    if (page == null) {
      page = 1;
    }

    // The filter already carries field filters, text search, ordering, paging and access
    // restrictions before the sidebar condition is added.
    ResultsFilter filter = getResultsFilter((DataConsoleUser) user, cls, page);

    // Sidebar modules
    SQLQueryCondition moduleCondition = sidebarModuleCondition(cls);
    // The module condition can only narrow the results. It stands alone when the filter has no
    // condition and is otherwise ANDed with the existing one.
    if (moduleCondition != null) {
      if (filter.condition == null) {
        filter.condition = moduleCondition;
      } else {
        filter.condition = SQLQueryCondition.complexAND(
                filter.condition,
                moduleCondition
        );
      }
    }

    // Get results
    Map<Integer, DatabaseObject> docs = new HashMap<>();

    // In chart mode no rows are loaded and docs stays an empty map; the chart classes receive the
    // filter and query on their own.
    if (!isChart()) {
      docs = db.docsByFields(cls, filter, new Object[]{new LinkedHashMap()});
    }

    // Count results
    int pageCount = 0;
    // The count uses the same filter, sidebar condition included, so it matches the rows shown; it
    // is placed in the model in every mode.
    Integer count = db.count(type, filter);
    addToModel("resultsCount", count);
    // Paging values reach the model only when the filter has both a condition and a limit.
    // getResultsFilter sets the limit only for the plain list view, so export and chart pages get
    // no page counter.
    if (filter.condition != null && filter.limit != null) {
      pageCount = PagingUtil.numPages(count, filter.limit);
      addToModel("page", page);
      addToModel("pageCount", pageCount);

      PageUrl pageUrl = getPageUrl();

      // PAGE COUNTER 
      PageCounter pageCounter = new PageCounter(count, filter, pageUrl);
      addToModel("pageCounter", pageCounter);
    }

    // Fields to display
    List<Field> listViewFields = DataModule.getListViewFields(cls, (DataConsoleUser) user);
    Map<String, List<Field>> extendedFields = DataModule.getExtendedFields(cls, listViewFields, (DataConsoleUser) user);

    // Column count for the table: one extra column beyond the list fields, plus every extended
    // field of every linked field. For example, 4 list fields where one link shows 2 extended
    // fields gives 4 + 1 + 2 = 7.
    int colCount = listViewFields.size() + 1;
    for (String key : extendedFields.keySet()) {
      colCount += extendedFields.get(key).size();
    }

    // Filter panel visibility is remembered in the "filter_status" cookie. Only the exact value
    // "on" shows it; a missing cookie or any other value leaves the class empty, so the panel
    // stays hidden.
    Cookie filterStatus = getCookie("filter_status");
    if (filterStatus != null) {
      String val = filterStatus.getValue();
      if ("on".equals(val)) {
        addToModel("filtersDisplayClass", "shown");
      } else {
        addToModel("filtersDisplayClass", "");
      }
    } else {
      addToModel("filtersDisplayClass", "");
    }

    addToModel("bodyClass", "white");
    addToModel("filter", filter);
    addToModel("orderBy", filter.simpleOrderBy);
    addToModel("orderDirection", filter.orderDirection);

    addToModel("currentPage", "list");

    addToModel("docs", docs);
    addToModel("type", type);
    addToModel("labels", DataModule.getModelLabels(cls));
    addToModel("listViewFields", listViewFields);
    addToModel("extendedFields", extendedFields);
    addToModel("colCount", colCount);

    // UPDATE URLS IN TEMPLATE
    PageUrl pg = getPageUrl().prm("chart", "on");
    PageUrl listPageUrl = pg.minusParam("chart");
    PageUrl lineChartUrl = pg.plusParam("chartType", "line");
    PageUrl barChartUrl = pg.plusParam("chartType", "bar");
    PageUrl pieChartUrl = pg.plusParam("chartType", "pie");

    // Analytics link: the current page URL with its path set to /analyse.
    PageUrl analyticsUrl = getPageUrl();
    analyticsUrl.setPath("/analyse");
    addToModel("analyticsUrl", analyticsUrl);

    // GET CUSTOM ACTION BUTTONS
    try {
      // A throwaway instance is made only to ask the class for its custom action buttons and
      // discrete axis options. Any exception, such as a class without a no-argument constructor,
      // is swallowed and leaves these model keys unset.
      DataModule dummy = (DataModule) cls.newInstance();
      addToModel("customActions", dummy.getCustomActionButtons((DataConsoleUser) user, true, true, false));
      Map<Object, String> discreteAxisOptions = dummy.getDiscreteAxisOptions((DataConsoleUser) user);
      addToModel("discreteAxisOptions", discreteAxisOptions);

      // When no chartAxis is given, or it is not one of the offered options, the bar and pie links
      // fall back to the first option key. An empty option map makes next() throw, which the catch
      // below absorbs, so the links then carry no axis.
      if (getParam("chartAxis") == null || !discreteAxisOptions.containsKey(getParam("chartAxis"))) {
        barChartUrl.putParam("chartAxis", discreteAxisOptions.keySet().iterator().next().toString());
        pieChartUrl.putParam("chartAxis", discreteAxisOptions.keySet().iterator().next().toString());
      }

    } catch (Exception ex) {
    }

    // OPTIONS UPDATE
    EffectiveCounter ec = (EffectiveCounter) cls.getAnnotation(EffectiveCounter.class);
    // A line chart link is offered only for classes annotated with EffectiveCounter; it charts
    // that annotation's field by month. Without the annotation "lineChartUrl" never enters the
    // model.
    if (ec != null) {
      lineChartUrl.putParam("chartGranularity", "MONTH");
      lineChartUrl.putParam("chartAxis", ec.field());
      addToModel("lineChartUrl", lineChartUrl.relUrl());
    }

    addToModel("listPageUrl", listPageUrl.relUrl());
    addToModel("barChartUrl", barChartUrl.relUrl());
    addToModel("pieChartUrl", pieChartUrl.relUrl());

    // Second instance, exposed to templates as dummyDoc; the export and chart branches use it for
    // model and field labels.
    DataModule dummyDoc = null;

    try {
      dummyDoc = (DataModule) cls.newInstance();
      addToModel("dummyDoc", dummyDoc);
    } catch (Exception ex) {
    }

    // Export mode: a list field is exported when "pref-<field>" is true. An extended field is
    // exported when "pref-<field>_<extended>" is true, for example pref-customer_name for extended
    // field name of link customer.
    if (isExport()) {
      List<Field> exportFields = new ArrayList<>();
      Map<String, List<Field>> extendedExportFields = new HashMap<>();
      List<List<String>> exportValues = new ArrayList<>();
      for (Field field : listViewFields) {
        String fieldName = field.getName();
        Boolean on = getBoolParam("pref-" + fieldName);
        if (on != null && on) {
          exportFields.add(field);
        }
        // Every linked field gets an entry even if none of its extended fields is selected;
        // docsToXls then finds an empty list and adds no columns for it.
        if (extendedFields.containsKey(fieldName)) {
          extendedExportFields.put(fieldName, new ArrayList<>());
          List<Field> linkedFields = extendedFields.get(fieldName);
          for (Field efield : linkedFields) {
            String efieldName = fieldName + "_" + efield.getName();
            Boolean eon = getBoolParam("pref-" + efieldName);
            if (eon != null && eon) {
              extendedExportFields.get(fieldName).add(efield);
            }
          }
        }
      }

      if (!isChart()) {
        for (DatabaseObject doc : docs.values()) {
          DataModule mo = (DataModule) doc;
          List<String> vals = new ArrayList<>();
          exportValues.add(vals);

          for (Field exportField : exportFields) {
            if (cls.equals(exportField.getDeclaringClass())) {
              vals.add(mo.renderField(exportField.getName()));
            } else {
              vals.add(mo.renderExtendedField("FAILED"));
            }
          }
        }
      }

      // Only the export field list goes into the model; the workbook is built directly from docs.
      addToModel("exportFields", exportFields);
      Workbook workbook = docsToXls(docs, exportFields, extendedExportFields, dummyDoc);
      Date now = new Date();
      // The timestamp pattern yyyy-MM-dd.HH-mm-ss makes the file name the plural model label, a
      // dot, the timestamp and ".xls".
      String tag = new SimpleDateFormat("yyyy-MM-dd.HH-mm-ss").format(now);
      String filename = dummyDoc.getModelLabels().plural() + "." + tag + ".xls";
      // The export branch writes the response itself; it neither renders list.html nor hands over
      // to a custom list page.
      writeReport(filename, workbook);
    } else {
      if (isChart()) {
        try {
          String chartType = getParam("chartType");
          String chartAxis = getParam("chartAxis");
          String chartSecAxis = getParam("chartSecAxis");
          // Any exception in this chart block, such as a missing chartAxis making contains throw,
          // is printed and leaves the chart model keys unset, while subPageType is still set to
          // chart.
          boolean chartCummulative = getBoolParam("chartCummulative");
          LineChart lineChart = null;
          Chart chart = null;

          // An axis containing "_" names a field of a linked record in "<field>_<linkedField>"
          // form, so its label comes from getLabelForExtendedField.
          if (chartAxis.contains("_")) {
            addToModel("label", dummyDoc.getModelLabels().plural() + " by " + dummyDoc.getLabelForExtendedField(chartAxis));
          } else {
            addToModel("label", dummyDoc.getModelLabels().plural() + " by " + dummyDoc.getLabelForField(chartAxis));
          }

          // chartType selects both the chart class and its styling. An unknown or missing
          // chartType leaves chart null, so only the label reaches the model.
          if ("pie".equals(chartType)) {
            chart = new PieChart(db, filter, chartAxis, cls);
            addToModel("borderColor", "rgba(255,255,255,0.5)");
            addToModel("borderWidth", "3");
          } else if ("bar".equals(chartType)) {
            chart = new BarChart(db, filter, chartAxis, cls);
            addToModel("borderColor", "rgba(255,255,255,0.5)");
            addToModel("borderWidth", "3");
          } else if ("line".equals(chartType)) {
            // Line charts group values over time; the granularity defaults to "MONTH" when the
            // parameter is absent.
            String chartGranularity = getParam("chartGranularity");
            if (chartGranularity == null) {
              chartGranularity = "MONTH";
            }
            addToModel("chartGranularity", chartGranularity);
            addToModel("chartCummulative", chartCummulative);
            addToModel("borderColor", "rgba(190,190,190,1)");
            addToModel("borderWidth", "1");
            addToModel("backgroundColor", "['rgba(255,255,255,0.5)']");
            chart = new LineChart(db, filter, chartAxis, cls);
            lineChart = (LineChart) chart;
            lineChart.setGranularity(chartGranularity);
          }

          List<String> colors = new ArrayList<>();
          List<String> darkcolors = new ArrayList<>();

          if (chart != null) {
            // Main series over all filtered rows; the three null arguments mean no secondary-axis
            // restriction.
            LinkedHashMap<String, Number> chartValues = chart.getChartValues(null, null, null);
            LinkedHashMap<String, Number> chartCumValues = null;
            // Running totals are computed only for line charts with chartCummulative set.
            if (lineChart != null && chartCummulative) {
              chartCumValues = lineChart.getCummulativeValues(chartValues);
            }

            addToModel("chart", chart);
            addToModel("chartType", chartType);
            addToModel("chartAxis", chartAxis);
            addToModel("chartSecAxis", chartSecAxis);
            addToModel("chartValues", chart.friendlyKeyedChartValues(chartValues));

            // The palette takes every second entry of REPORT_COLORS (indices 0, 2, 4 and so on),
            // giving 20 colours from the 40. Each dark variant scales every channel by 0.78 and
            // truncates, so a channel of 200 becomes 156; both use alpha 1.
            for (int i = 0; i < REPORT_COLORS.length; i++, i++) {
              Color col = REPORT_COLORS[i];
              String hex = "rgba("
                      + col.getRed()
                      + "," + col.getGreen()
                      + "," + col.getBlue()
                      + ", " + 1 + ")";

              String darkhex = "rgba("
                      + (int) (col.getRed() * .78)
                      + "," + (int) (col.getGreen() * .78)
                      + "," + (int) (col.getBlue() * .78)
                      + ", " + 1 + ")";
              colors.add(hex);
              darkcolors.add(darkhex);
            }

            List<Map> datasets = new ArrayList<>();
            Map<Object, String> secOptions;
            // colorIndex is advanced before each secondary dataset, so secondary series start at
            // palette slot 1 and wrap to slot 0 once the index reaches the palette size of 20. The
            // "All" series always uses slot 0.
            int colorIndex = 0;
            if (chartSecAxis != null) {
              secOptions = chart.getFieldOptions(chartSecAxis);
              // For a time-series line chart there is one dataset per time-series field among the
              // user's list fields. chartSecAxis is parsed as a reference to a linked record whose
              // values are plotted.
              if (lineChart != null && lineChart.isTimeSeries()) {
                List<Field> timeSeriesFields = lineChart.getTimeSeriesFields(
                        DataModule.getListViewFields(cls, (DataConsoleUser) user)
                );
                DatabaseObject opt = DataModule.parseLinked(chartSecAxis, db);
                for (Field field : timeSeriesFields) {
                  LinkedHashMap<String, Number> secVals = lineChart.getTimeSeriesValues(opt, field.getName());
                  colorIndex++;
                  if (colorIndex >= colors.size()) {
                    colorIndex = 0;
                  }
                  Map dataset = new HashMap();
                  dataset.put("label", dummyDoc.getLabelForField(field.getName()));
                  dataset.put("backgroundColor", chart.getBackgroundColor(colors, colorIndex));
                  dataset.put("borderColor", chart.getBorderColor(darkcolors, colorIndex));
                  dataset.put("borderWidth", chart.getBorderWidth());
                  dataset.put("data", chart.friendlyKeyedChartValues(secVals));
                  dataset.put("pointBorderColor", chart.getPointBorderColor(colors, colorIndex));
                  datasets.add(dataset);
                }
              } else if (secOptions != null) {
                // Otherwise there is one dataset per option of the secondary field. Passing the
                // main series' keys keeps every dataset on the same x-axis buckets.
                for (Object secOpt : secOptions.keySet()) {
                  LinkedHashMap<String, Number> secVals = chart.getChartValues(chartSecAxis, secOpt, chartValues.keySet());
                  colorIndex++;
                  if (colorIndex >= colors.size()) {
                    colorIndex = 0;
                  }
                  Map dataset = new HashMap();
                  dataset.put("label", secOptions.get(secOpt));
                  dataset.put("backgroundColor", chart.getBackgroundColor(colors, colorIndex));
                  dataset.put("borderColor", chart.getBorderColor(darkcolors, colorIndex));
                  dataset.put("borderWidth", chart.getBorderWidth());
                  dataset.put("data", chart.friendlyKeyedChartValues(secVals));
                  dataset.put("pointBorderColor", chart.getPointBorderColor(colors, colorIndex));
                  datasets.add(dataset);
                  // With cumulative line charts, each option also gets a "(Sum)" dataset of its
                  // running totals on the next palette slot.
                  if (lineChart != null && chartCummulative) {
                    LinkedHashMap<String, Number> secCummValues = lineChart.getCummulativeValues(secVals);
                    colorIndex++;
                    if (colorIndex >= colors.size()) {
                      colorIndex = 0;
                    }
                    Map cumulativeDataset = new HashMap();
                    cumulativeDataset.put("label", secOptions.get(secOpt) + " (Sum)");
                    cumulativeDataset.put("backgroundColor", chart.getBackgroundColor(colors, colorIndex));
                    cumulativeDataset.put("borderColor", chart.getBorderColor(darkcolors, colorIndex));
                    cumulativeDataset.put("borderWidth", chart.getBorderWidth());
                    cumulativeDataset.put("data", chart.friendlyKeyedChartValues(secCummValues));
                    cumulativeDataset.put("pointBorderColor", chart.getPointBorderColor(colors, colorIndex));
                    datasets.add(cumulativeDataset);
                  }
                }
              }
            }

            // The "All" dataset is appended after the secondary datasets, so it is last unless the
            // "All (Sum)" dataset follows it.
            if (chartValues != null) {
              Map all = new HashMap();
              all.put("label", "All");
              all.put("backgroundColor", chart.getBackgroundColor(colors, 0));
              all.put("borderColor", chart.getBorderColor(darkcolors, 0));
              all.put("borderWidth", chart.getBorderWidth());
              all.put("data", chart.friendlyKeyedChartValues(chartValues));
              all.put("pointBorderColor", chart.getPointBorderColor(colors, 0));
              datasets.add(all);
            }

            if (chartCumValues != null) {
              Map allCumm = new HashMap();
              allCumm.put("label", "All (Sum)");
              allCumm.put("backgroundColor", chart.getBackgroundColor(colors, 0));
              allCumm.put("borderColor", chart.getBorderColor(darkcolors, 0));
              allCumm.put("borderWidth", chart.getBorderWidth());
              allCumm.put("data", chart.friendlyKeyedChartValues(chartCumValues));
              allCumm.put("pointBorderColor", chart.getPointBorderColor(colors, 0));
              datasets.add(allCumm);
            }

            addToModel("datasets", datasets);
            addToModel("colors", colors);

            // Only line charts set backgroundColor earlier; pie and bar charts get the palette as
            // a JSON array instead.
            if (getModel().get("backgroundColor") == null) {
              addToModel("backgroundColor", Util.jsonFromObject(colors));
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace(System.out);
        }
        addToModel("subPageType", "chart");
      } else {
        addToModel("subPageType", "list");
      }

      // A class with a custom list page hands the already filled model to that page, which
      // produces the output; list.html is then not rendered.
      if (DataModule.usesCustomListPage(cls)) {
        DataConsole.CustomPage customListPage = DataModule.getCustomListPage(cls);
        if (customListPage != null) {
          customListPage.processRequest(user);
          return;
        }
      }

      render("list.html");
    }
  }

  /**
   * Renders the page template from the classpath under STATIC_DIR/pages, stores the HTML in the
   * model as "bitframeLayoutContent", then renders the layout under STATIC_DIR/layouts with the
   * same model. It returns null after printing the stack trace on any exception.
   */
  public String getContent(String template, String layout) {
    try {
      // Template and layout names are appended to the static directory path with no check of their
      // content.
      String templateFile = "/" + DataConsole.STATIC_DIR + "/pages/" + template;
      String layoutFile = "/" + DataConsole.STATIC_DIR + "/layouts/" + layout;
      DataConsoleUser user = (DataConsoleUser) getLoggedInUser();
      if (user != null) {
        Staff staff = (Staff) user.getLinkedToValue("staff");
        if (staff != null) {
          // The grouped module menu follows the logged-in staff member's department; users without
          // a linked staff record get the list for a null department, and with no logged-in user
          // the key is not set.
          addToModel("groupedModules", getAccessPolicy().getGroupedModuleLabels(staff.getUserDepartment()));
        } else {
          addToModel("groupedModules", getAccessPolicy().getGroupedModuleLabels(null));
        }
      }
      addToModel("user", getLoggedInUser());
      addToModel("pageUrl", getPageUrl());
      Map model = getModel();
      // The page must be rendered before the layout, because the layout reads the page HTML from
      // the same model map.
      String pageContent = Builder.renderTemplateFromClassPath(templateFile, model);
      addToModel("bitframeLayoutContent", pageContent);
      return Builder.renderTemplateFromClassPath(layoutFile, model);
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      return null;
    }
  }

  /**
   * Reports whether the request asks for an Excel export; any exception from the parameter lookup
   * counts as false.
   */
  public boolean isExport() {
    try {
      return getBoolParam("export");
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Reports whether the request asks for the chart view; any exception from the parameter lookup
   * counts as false.
   */
  public boolean isChart() {
    try {
      return getBoolParam("chart");
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Builds the query filter from the class's default filter. It applies ordering and paging, turns
   * each field parameter into a condition, adds client, staff-asset and user list restrictions,
   * ANDs them all and then ANDs an OR group of text-search matches. Parsed filter values are
   * echoed into "model" so the filter form can redisplay them.
   */
  public ResultsFilter getResultsFilter(DataConsoleUser user, Class cls, Integer page) {
    ResultsFilter filter = ResultsFilter.defaultFilter(cls);
    List<SQLQueryCondition> conditions = new ArrayList<>();
    List<SQLQueryCondition> searchConditions = new ArrayList<>();

    String orderBy = getParam("orderBy");
    String orderDirection = getParam("orderDirection");
    String str = getParam("str");

    if (orderBy != null) {
      filter.orderBy = orderBy;
    }

    // Asks the query to include fields of linked records, which ordering and filtering by
    // "<link>_<field>" names rely on.
    filter.addExtendedFields = true;
    DataModule doc = null;

    try {
      doc = (DataModule) cls.newInstance();
    } catch (Exception ex) {
    }

    // simpleOrderBy keeps the name the templates use, for example "customer_name", before orderBy
    // is rewritten into table-qualified form.
    filter.simpleOrderBy = filter.orderBy;
    // "customer_name" splits into "customer" and "name"; the LinkedTo target of field customer
    // supplies the type, giving "<targetType>.name". Only the first two tokens are used. Any
    // failure is printed and leaves orderBy as given, while a plain "amount" becomes
    // "<ClassSimpleName>.amount".
    if (filter.orderBy.contains("_")) {
      try {
        String[] tokens = filter.orderBy.split("_");
        String thisFieldName = tokens[0];
        String linkedToFieldName = tokens[1];
        Field thisField = doc.dataField(thisFieldName);
        LinkedTo lt = thisField.getAnnotation(LinkedTo.class);

        DataModule target = (DataModule) lt.type().newInstance();

        filter.orderBy = target.getType() + "." + linkedToFieldName;

      } catch (Exception ex) {
        ex.printStackTrace(System.out);
      }
    } else {
      filter.orderBy = cls.getSimpleName() + "." + filter.orderBy;
    }
    if (orderDirection != null) {
      filter.orderDirection = orderDirection;
    }

    // The list view shows 20 rows per page; export and chart modes keep the default limit so they
    // work on the whole result.
    if (!isExport() && !isChart()) {
      filter.limit = 20;
    }

    // Pages below 1 or a missing page leave skip at its default.
    if (page != null && page > 0) {
      if (filter.limit != null) {
        filter.skip = PagingUtil.skip(page, filter.limit);
      }
    }

    Map model = new HashMap();

    // Public fields of DatabaseObject, apart from dateAdded, take no part in per-field filtering,
    // though they still join the text search because that check runs before the ignore test.
    Field[] ignoreFields = DatabaseObject.class.getFields();
    Map<String, Object> ignore = new HashMap<>();
    for (Field field : ignoreFields) {
      if (!field.getName().equals("dateAdded")) {
        ignore.put(field.getName(), "");
      }
    }

    // When the class cannot be instantiated, fields stays empty and no field or search conditions
    // are built.
    Field[] fields = new Field[0];
    Map<String, List<Field>> extendedFields = new HashMap<>();
    try {
      doc = (DataModule) cls.newInstance();
      fields = doc.dataFields();
      ArrayList fieldsList = new ArrayList<>(Arrays.asList(fields));
      extendedFields = DataModule.getExtendedFields(cls, fieldsList, user);
    } catch (Exception ex) {
    }

    // allFields maps each form parameter name to its Field, and fieldNameToDbNameMap to its
    // qualified column. Extended fields appear as "<link>_<field>" mapped to
    // "<targetType>.<field>".
    Map<String, Field> allFields = new HashMap<>();
    Map<String, String> fieldNameToDbNameMap = new HashMap<>();
    for (Field field : fields) {
      String fieldName = field.getName();
      allFields.put(fieldName, field);
      fieldNameToDbNameMap.put(fieldName, doc.getType() + "." + fieldName);
      if (field.isAnnotationPresent(LinkedTo.class)) {
        try {
          LinkedTo lt = field.getAnnotation(LinkedTo.class);
          DataModule target = (DataModule) lt.type().newInstance();
          if (extendedFields.containsKey(fieldName)) {
            List<Field> ef = extendedFields.get(fieldName);
            if (ef != null) {
              for (Field extendedField : ef) {
                allFields.put(fieldName + "_" + extendedField.getName(), extendedField);
                fieldNameToDbNameMap.put(fieldName + "_" + extendedField.getName(), target.getType() + "." + extendedField.getName());
              }
            }
          }
        } catch (Exception ex) {

        }
      }
    }

    List<SQLQueryCondition> displayConditions = new ArrayList<>();

    StringBuilder textSearchSB = new StringBuilder();
    // Each field first contributes to the text search, then, unless ignored, to an exact, pattern
    // or range condition taken from its own parameter.
    for (String fieldName : allFields.keySet()) {
      Field field = allFields.get(fieldName);
      String dbFieldName = fieldNameToDbNameMap.get(fieldName);
      try {
        // TEXT SEARCH
        if (str != null && !str.trim().isEmpty()) {
          // A non-blank "str" makes every field annotated SqlIndexedField with index type FULLTEXT
          // add a LIKE '%str%' test; these are collected apart and later ORed.
          addToModel("searching", true);
          if (field.isAnnotationPresent(SqlIndexedField.class)) {
            SqlIndexedField sqlIndex = field.getAnnotation(SqlIndexedField.class);
            if (sqlIndex.indexType().equals("FULLTEXT")) {
              searchConditions.add(
                      SQLQueryCondition.strictSimple(
                              dbFieldName + " LIKE '%",
                              str,
                              "%'"
                      )
              );
            }
          }
        }
        // Ignored base fields and ListMember fields are skipped only after the text search step.
        if (ignore.containsKey(fieldName)) {
          continue;
        }
        if (field.getType().equals(ListMember.class)) {
          continue;
        }
        Class fieldType = field.getType();
        String valStr = getParam(fieldName);

        // A non-empty parameter filters on the field's value; an empty or missing one only matters
        // for Time and Timestamp ranges below.
        if (valStr != null && !valStr.isEmpty()) {
          // The tokens "__NO_VALUE__" and "__HAS_VALUE__" become IS NULL and IS NOT NULL tests
          // whatever the field type.
          if ("__NO_VALUE__".equals(valStr)) {
            model.put(fieldName, valStr);
            conditions.add(
                    SQLQueryCondition.strictSimple(dbFieldName + " IS NULL")
            );
            continue;
          } else if ("__HAS_VALUE__".equals(valStr)) {
            model.put(fieldName, valStr);
            conditions.add(
                    SQLQueryCondition.strictSimple(dbFieldName + " IS NOT NULL")
            );
            continue;
          } else if (!String.class.equals(fieldType)) {
            // For non-string fields the StaticSelectField input category is checked first:
            // annotated static selects and links need an exact match, and anything else a
            // substring LIKE.
            if ("StaticSelectField".equals(doc.getInputCategory(fieldName))) {
              if (field.isAnnotationPresent(StaticSelectField.class)) {
                model.put(fieldName, getParam(fieldName));
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " = '", model.get(fieldName), "'")
                );
              } else if (field.isAnnotationPresent(LinkedTo.class)) {
                model.put(fieldName, getParam(fieldName));
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " = '", model.get(fieldName), "'")
                );
              } else {
                model.put(fieldName, getParam(fieldName));
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " LIKE '%", model.get(fieldName), "%'")
                );
              }
            } else if (Integer.class.equals(fieldType) || int.class.equals(fieldType)) {
              // Integer links are matched exactly by id; other integers are treated as a numeric
              // range.
              if (field.isAnnotationPresent(LinkedTo.class)) {
                model.put(fieldName, getIntParam(fieldName));
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " = ", getIntParam(fieldName))
                );
              } else {
                // The raw string is echoed to the form while the bounds come from
                // parseToAndFromNumbers, for example "10-20" giving >= 10 and <= 20.
                model.put(fieldName, getParam(fieldName));
                BigDecimal[] val = parseToAndFromNumbers(fieldName);
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " >= ", val[0])
                );
                conditions.add(
                        SQLQueryCondition.strictSimple(dbFieldName + " <= ", val[1])
                );
              }
            } else if (BigDecimal.class.equals(fieldType)) {
              // BigDecimal and BigInteger fields use the same range parsing as plain integers.
              model.put(fieldName, getParam(fieldName));
              BigDecimal[] val = parseToAndFromNumbers(fieldName);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " >= ", val[0])
              );
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " <= ", val[1])
              );
            } else if (BigInteger.class.equals(fieldType)) {
              model.put(fieldName, getParam(fieldName));
              BigDecimal[] val = parseToAndFromNumbers(fieldName);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " >= ", val[0])
              );
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " <= ", val[1])
              );
            } else if (Boolean.class.equals(fieldType) || boolean.class.equals(fieldType)) {
              // Booleans are parsed with getStrictBoolParam and compared with =.
              model.put(fieldName, getStrictBoolParam(fieldName));
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " = ", model.get(fieldName))
              );
            }
          } else {
            // String fields: static selects and links need an exact match, and free text matches
            // as a substring.
            if (field.isAnnotationPresent(StaticSelectField.class)) {
              model.put(fieldName, getParam(fieldName));
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " = '", model.get(fieldName), "'")
              );
            } else if (field.isAnnotationPresent(LinkedTo.class)) {
              model.put(fieldName, getParam(fieldName));
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " = '", model.get(fieldName), "'")
              );
            } else {
              model.put(fieldName, getParam(fieldName));
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " LIKE '%", model.get(fieldName), "%'")
              );
            }
          }
        } else {
          // Time and Timestamp fields read separate bounds from "<field>-fr" and "<field>-to".
          // Each bound has its own try, so a missing or unparseable bound is simply left out.
          if (Time.class.equals(fieldType)) {
            DateFormat dbDF = new SimpleDateFormat("HH:mm:ss");
            try {
              // Time bounds are parsed by DataModule.parseTime and sent to the database formatted
              // as HH:mm:ss.
              String dateStrFr = getParam(fieldName + "-fr");
              Time timeFr = DataModule.parseTime(dateStrFr);
              model.put(fieldName + "-fr", timeFr);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " >= '", dbDF.format(timeFr), "'")
              );
            } catch (Exception ex) {
            }
            try {
              String dateStrTo = getParam(fieldName + "-to");
              Time timeTo = DataModule.parseTime(dateStrTo);
              model.put(fieldName + "-to", timeTo);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " <= '", dbDF.format(timeTo), "'")
              );
            } catch (Exception ex) {
            }
          } else if (Timestamp.class.equals(fieldType) && !field.isAnnotationPresent(UsesTimePicker.class)) {
            // Date fields without a time picker take bounds typed in the "MMM dd, yyyy" pattern
            // and send them formatted as yyyy-MM-dd HH:mm:ss.
            DateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
              String dateStrFr = getParam(fieldName + "-fr");
              Timestamp dateFr = Util.toSqlDate(new SimpleDateFormat("MMM dd, yyyy").parse(dateStrFr));
              model.put(fieldName + "-fr", dateFr);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " >= '", dbDF.format(dateFr), "'")
              );
            } catch (Exception ex) {
            }
            try {
              String dateStrTo = getParam(fieldName + "-to");
              Timestamp dateTo = Util.toSqlDate(new SimpleDateFormat("MMM dd, yyyy").parse(dateStrTo));
              model.put(fieldName + "-to", dateTo);
              conditions.add(
                      SQLQueryCondition.strictSimple(dbFieldName + " <= '", dbDF.format(dateTo), "'")
              );
            } catch (Exception ex) {
            }
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace(System.out);
      }
    }

    addToModel("displayConditions", displayConditions);
    // Null entries are dropped from the list before it is combined into one condition.
    Iterator<SQLQueryCondition> iterator = conditions.iterator();
    while (iterator.hasNext()) {
      SQLQueryCondition condition = iterator.next();
      if (condition == null) {
        iterator.remove();
      }
    }

    // Users other than system admins and multi-client users see only their own client's rows,
    // unless the class is shared by all clients.
    if (!(user instanceof DataConsoleSystemAdmin)
            && !(user instanceof DataConsoleMultiClientUser)
            && !doc.isSharedByAllClients()) {
      conditions.add(
              SQLQueryCondition.strictSimple(doc.getType() + ".clientId=" + user.clientId)
      );
    }

    Database db = getDatabase();

    // When the site defines a staff class, the user's staff record is loaded by its id and any
    // asset restriction for it is ANDed in.
    Class staffClass = ((DataConsole) this.website).getStaffClass();
    if (staffClass != null) {
      Staff staff = (Staff) db.docByFields(staffClass, "id", user.staff);
      SQLQueryCondition assetRestriction = AccessPolicy.staffAssetRestriction(staff, user, cls, (DataConsole) this.website);
      if (assetRestriction != null) {
        conditions.add(assetRestriction);
      }
    }

    // The user's own list restrictions for this class are always added.
    conditions.addAll(
            user.listRestrictions(cls)
    );

    addToModel("canAdd", user.canAdd(cls));
    addToModel("str", str);

    // All field and access conditions are ANDed together.
    filter.condition = SQLQueryCondition.complexAND(conditions.toArray(new SQLQueryCondition[conditions.size()]));

    // The OR group is ANDed on top, so a search matches rows where any full-text-indexed field
    // contains the text and that also pass every other condition.
    if (!searchConditions.isEmpty()) {
      SQLQueryCondition searchCondition = SQLQueryCondition.complexOR(searchConditions.toArray(new SQLQueryCondition[searchConditions.size()]));
      filter.condition = SQLQueryCondition.complexAND(
              filter.condition,
              searchCondition
      );
    }

    addToModel("model", model);
    return filter;
  }

  /**
   * Parses a numeric filter into [from, to]. "10-20" gives [10, 20]; "-5" splits into "" and "5",
   * so it gives [null, 5]; "10-" gives [10, null] because split drops the trailing empty token.
   * Without a dash, every character except digits and dots is removed, so "$1,200" gives [1200,
   * null]; a missing parameter or text with no digits gives [null, null].
   */
  public BigDecimal[] parseToAndFromNumbers(String param) {
    try {
      String val = getParam(param);
      BigDecimal from = null;
      BigDecimal to = null;

      // A negative number therefore cannot be entered; its dash is read as a range separator.
      if (val.contains("-")) {
        String[] tokens = val.split("-");
        try {
          from = new BigDecimal(tokens[0].trim());
        } catch (Exception ex) {
        }

        try {
          to = new BigDecimal(tokens[1].trim());
        } catch (Exception ex) {
        }
        return new BigDecimal[]{from, to};
      }

      // Without a dash only a lower bound is returned.
      from = new BigDecimal(val.replaceAll("[^0-9.]", ""));
      return new BigDecimal[]{from, null};
    } catch (Exception ex) {
      return new BigDecimal[]{null, null};
    }
  }

  /**
   * Builds an .xls workbook with one bold header row and then one row per record in docs'
   * iteration order. Each export field is followed right away by its selected extended fields, so
   * extended columns appear only when their parent field is also exported. Returns null after
   * printing the stack trace on any exception.
   */
  private Workbook docsToXls(Map<Integer, DatabaseObject> docs,
          List<Field> exportFields,
          Map<String, List<Field>> extendedExportFields,
          DataModule dummyDoc) {
    try {
      Workbook wb = new HSSFWorkbook();
      CreationHelper helper = wb.getCreationHelper();
      Sheet sheet = wb.createSheet("sheet 1");
      // r is the next row index to create; the header takes row 0.
      int r = 0;

      CellStyle headerStyle = wb.createCellStyle();
      Font headerFont = wb.createFont();
      headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
      headerStyle.setFont(headerFont);

      int colCount = 0;

      {
        // Extended headers combine the parent field's label and the extended label, separated by a
        // space.
        Row header = sheet.createRow(r++);
        int i = 0;
        for (Field field : exportFields) {
          Cell cell = header.createCell(i);
          cell.setCellValue(helper.createRichTextString(dummyDoc.getLabelForField(field.getName())));
          cell.setCellStyle(headerStyle);
          i++;
          // Both header and data rows use extendedExportFields, so header columns and data cells
          // stay aligned.
          if (extendedExportFields.containsKey(field.getName())) {
            List<Field> eFields = extendedExportFields.get(field.getName());
            for (Field efield : eFields) {
              String eFieldKey = field.getName() + "_" + efield.getName();
              Cell ecell = header.createCell(i);
              ecell.setCellValue(helper.createRichTextString(dummyDoc.getLabelForField(field.getName()) + " " + dummyDoc.getLabelForExtendedField(eFieldKey)));
              ecell.setCellStyle(headerStyle);
              i++;
            }
          }
        }
        colCount = i;
      }

      // Cell values are the rendered display strings, so numbers and dates are written as text.
      for (DatabaseObject _doc : docs.values()) {
        DataModule doc = (DataModule) _doc;
        {
          Row row = sheet.createRow(r++);
          int i = 0;
          for (Field field : exportFields) {
            Cell cell = row.createCell(i);
            cell.setCellValue(helper.createRichTextString(doc.renderField(field.getName())));
            i++;
            if (extendedExportFields.containsKey(field.getName())) {
              List<Field> eFields = extendedExportFields.get(field.getName());
              for (Field efield : eFields) {
                String eFieldKey = field.getName() + "_" + efield.getName();
                Cell ecell = row.createCell(i);
                ecell.setCellValue(helper.createRichTextString(doc.renderExtendedField(eFieldKey)));
                i++;
              }
            }
          }
        }
      }

      // Columns are auto-sized after all rows exist, using the column count from the header.
      for (int k = 0; k < colCount; k++) {
        sheet.autoSizeColumn(k);
      }
      return wb;
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      return null;
    }

  }

  /**
   * Sends the workbook as an Excel attachment under the given filename. Any failure is printed and
   * answered with status 500, and the output stream is closed in finally, with close errors
   * ignored.
   */
  private void writeReport(String filename, Workbook workbook) {
    OutputStream out = null;
    try {
      HttpServletResponse response = getResponse();
      out = response.getOutputStream();
      response.setContentType("application/vnd.ms-excel");
      response.setHeader("Content-disposition", "attachment;filename=" + filename);
      workbook.write(out);
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      try {
        out.close();
      } catch (Exception ex) {
      }
    }

  }

  /**
   * Forty entries made of five colours repeated eight times; the chart palette loop reads every
   * second one.
   */
  protected static final Color[] REPORT_COLORS = new Color[]{
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850"),
    Color.decode("#3e95cd"),
    Color.decode("#8e5ea2"),
    Color.decode("#3cba9f"),
    Color.decode("#e8c3b9"),
    Color.decode("#c45850")
  };
}
