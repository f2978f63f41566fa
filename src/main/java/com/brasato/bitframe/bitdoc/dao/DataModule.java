/*
 * Base for data-console records that derives what the console shows from reflection on the
 * subclass: labels from ModelLabels and FieldLabel, visible fields, input categories, select
 * options and display strings. A link field (LinkedTo or LinkedToStaff) holds an integer id;
 * linkedClass turns its annotation into a target class, getLinkedToId reads the id and
 * getLinkedToValue loads the object through Database.forType. Display, input parsing and
 * comparison of date and time values follow related format rules, and time-picker fields use the
 * request's time zone in all three. The static helpers that take a Class build a throwaway
 * instance through its no-argument constructor and fall back to defaults when that fails.
 * Subclasses override the hooks, locks, sidebar modules and redirect texts at the end.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.ActionLabel;
import com.brasato.bitframe.annotations.ActionedObjectLink;
import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.BulkAction;
import com.brasato.bitframe.annotations.DateFormat;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.InModuleGroup;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.LinkedToStaff;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NumberFormat;
import com.brasato.bitframe.annotations.SharedByAllClients;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.annotations.UsesTimePicker;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dao.ObjectWithFiles;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.SmartHashMap;
import com.brasato.bitframe.web.DynamicRequestHandler;
import com.brasato.bitframe.web.Website;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.svenson.JSONProperty;

/**
 * A record of the data console: labels, rendering, links and the hooks the console runs on changes.
 */
public abstract class DataModule extends ObjectWithFiles {

    @FieldLabel(label = "Client")
    @HiddenField
    public Integer clientId;

    @FieldLabel(label = "Department")
    @HiddenField
    public String department;

    /**
     * Returns the current string value of another field by name.
     */
    public interface ValueGetter {

        /**
         * Called by getDateInput with the field's name when no input string was passed; a null or
         * blank result means no date.
         */
        String get(String fieldName);
    }

    // ---------------------------------------------------------------- labels
    public static ModelLabels getModelLabels(Class cls) {
        // Walks up the superclass chain so a subclass without its own labels uses the nearest
        // annotated ancestor's; the loop ends after Object, whose superclass is null.
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            ModelLabels labels = (ModelLabels) c.getAnnotation(ModelLabels.class);
            if (labels != null) {
                return labels;
            }
        }
        // Callers must handle null: defaultSideBarModules falls back to "All",
        // postActionRedirectMessage to getType().
        return null;
    }

    @JSONProperty(ignore = true)
    public ModelLabels getModelLabels() {
        return getModelLabels(getClass());
    }

    private static String fieldLabel(Field field) {
        FieldLabel label = field.getAnnotation(FieldLabel.class);
        // Without a FieldLabel the raw Java field name is shown, e.g. clientId.
        return label != null ? label.label() : field.getName();
    }

    public String getLabelForField(String fieldName) {
        Field field = dataField(fieldName);
        // An unknown field name is echoed back unchanged as its own label.
        return field == null ? fieldName : fieldLabel(field);
    }

    public String getLabelForExtendedField(String key) {
        // The key splits at the first underscore, e.g. customer_name gives link field customer and
        // field name on its target class, so the link field's name must not contain an underscore.
        // A missing underscore, a non-link field (null target) or an absent public field all throw
        // and return the key itself.
        try {
            int sep = key.indexOf('_');
            Class target = linkedClass(dataField(key.substring(0, sep)), getDatabase());
            return fieldLabel(target.getField(key.substring(sep + 1)));
        } catch (Exception e) {
            return key;
        }
    }

    // ---------------------------------------------------------------- fields
    /**
     * The fields a user sees: public, not @HiddenField and not list members; the class's own fields first, then
     * those of its superclasses, each in declaration order.
     */
    public List<Field> getUserFields(DataConsoleUser user) {
        List<Field> fields = new ArrayList<>();
        // Starts at the runtime subclass and climbs to Object, so fields of every ancestor are
        // included.
        for (Class c = getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static fields, @HiddenField fields and ListMember-typed fields are dropped;
                // non-public fields are never considered.
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !field.isAnnotationPresent(HiddenField.class)
                        && !ListMember.class.isAssignableFrom(field.getType())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public static List<Field> getListViewFields(Class cls, DataConsoleUser user) {
        try {
            // Needs a public no-argument constructor; an abstract class, a class that is no
            // DataModule or a failing constructor all yield an empty list.
            return ((DataModule) cls.newInstance()).getUserFields(user);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * For each link field among fields (keyed by its name), the list fields of the linked type.
     */
    public static Map<String, List<Field>> getExtendedFields(Class cls, List<Field> fields, DataConsoleUser user) {
        // A LinkedHashMap keeps the link fields in the order of the fields argument.
        Map<String, List<Field>> extended = new LinkedHashMap<>();
        for (Field field : fields) {
            // The database of the listed type, not of the target, is what resolves Staff targets
            // to a concrete class.
            Class target = linkedClass(field, Database.forType(cls));
            // Only DataModule targets qualify, since getListViewFields must instantiate and cast
            // the target; other links get no extended columns.
            if (target != null && DataModule.class.isAssignableFrom(target)) {
                extended.put(field.getName(), getListViewFields(target, user));
            }
        }
        return extended;
    }

    public boolean fieldUsesTimePicker(String fieldName) {
        Field field = dataField(fieldName);
        return field != null && field.isAnnotationPresent(UsesTimePicker.class);
    }

    private static boolean isLinkField(Field field) {
        return field.isAnnotationPresent(LinkedTo.class) || field.isAnnotationPresent(LinkedToStaff.class);
    }

    public String getInputCategory(String fieldName) {
        Field field = dataField(fieldName);
        if (field == null) {
            return null;
        }
        Class type = field.getType();
        // Checked first so an Integer link field or a select field gets a dropdown rather than
        // falling through to NumberField.
        if (field.isAnnotationPresent(StaticSelectField.class) || isLinkField(field)) {
            return "StaticSelectField";
        }
        if (ListMember.class.isAssignableFrom(type)) {
            return "ListField";
        }
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return "BooleanField";
        }
        // Time is tested before Date because java.sql.Time extends java.util.Date and would
        // otherwise be taken for a date.
        if (Time.class.isAssignableFrom(type)) {
            return "TimeField";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "DateField";
        }
        // Any Number subclass or any primitive except char counts as a number; boolean was already
        // returned above, and char falls through to TextField.
        if (Number.class.isAssignableFrom(type) || (type.isPrimitive() && !char.class.equals(type))) {
            return "NumberField";
        }
        return "TextField";
    }

    private static StaticSelectFieldOption option(String name, String value) {
        // Builds an annotation instance at runtime as an anonymous class, which is how link
        // targets can share the StaticSelectFieldOption shape with annotation options.
        return new StaticSelectFieldOption() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public String value() {
                return value;
            }

            @Override
            public String color() {
                return "";
            }

            @Override
            public Class<? extends Annotation> annotationType() {
                // An annotation implementation must report its own interface here for code that
                // inspects the option as an annotation.
                return StaticSelectFieldOption.class;
            }
        };
    }

    /**
     * The options of a @StaticSelectField, or of a link field (linked objects by id); null for other fields.
     */
    public StaticSelectFieldOption[] getOptionsForField(String fieldName) {
        Field field = dataField(fieldName);
        if (field == null) {
            return null;
        }
        if (field.isAnnotationPresent(StaticSelectField.class)) {
            return field.getAnnotation(StaticSelectField.class).options();
        }
        if (isLinkField(field)) {
            List<StaticSelectFieldOption> opts = new ArrayList<>();
            // Each linked object becomes an option whose value is its id as a string and whose
            // name is its toString, in the map's order.
            for (Map.Entry<Object, DatabaseObject> e : getLinkedToOptions(fieldName).entrySet()) {
                opts.add(option(String.valueOf(e.getValue()), String.valueOf(e.getKey())));
            }
            return opts.toArray(new StaticSelectFieldOption[0]);
        }
        return null;
    }

    /**
     * Collects the user-visible fields with a small set of values (select, link or boolean), keyed
     * by field name and mapped to their label, in getUserFields order.
     */
    public Map<Object, String> getDiscreteAxisOptions(DataConsoleUser user) {
        Map<Object, String> options = new LinkedHashMap<>();
        for (Field field : getUserFields(user)) {
            Class type = field.getType();
            if (field.isAnnotationPresent(StaticSelectField.class) || isLinkField(field)
                    || Boolean.class.equals(type) || boolean.class.equals(type)) {
                options.put(field.getName(), fieldLabel(field));
            }
        }
        return options;
    }

    // ---------------------------------------------------------------- rendering
    private static SimpleDateFormat displayFormat(Field field) {
        // Precedence: an explicit DateFormat style, then the time picker, then a 12-hour clock for
        // Time fields, else a day format such as the month abbreviation, day and year.
        if (field.isAnnotationPresent(DateFormat.class)) {
            return new SimpleDateFormat(field.getAnnotation(DateFormat.class).style());
        }
        if (field.isAnnotationPresent(UsesTimePicker.class)) {
            return timePickerFormat();
        }
        if (Time.class.isAssignableFrom(field.getType())) {
            return new SimpleDateFormat("hh:mm a");
        }
        return new SimpleDateFormat("MMM dd, yyyy");
    }

    // time-picker values are shown and read in the request's time zone
    private static SimpleDateFormat timePickerFormat() {
        SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
        String timeZone = DynamicRequestHandler.getTimeZone();
        // With no time zone for the request the format keeps the JVM default zone.
        if (timeZone != null) {
            df.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return df;
    }

    /**
     * The display string of a field's value; "" for an empty value or an unknown field. Never throws.
     */
    public String renderField(String fieldName) {
        try {
            Field field = dataField(fieldName);
            Object val = field == null ? null : field.get(this);
            if (val == null) {
                return "";
            }
            // Links are rendered first as the linked object's toString; when the lookup finds
            // nothing the raw id is shown instead.
            if (isLinkField(field)) {
                DatabaseObject linked = getLinkedToValue(fieldName);
                return linked != null ? String.valueOf(linked) : val.toString();
            }
            StaticSelectFieldOption[] options = field.isAnnotationPresent(StaticSelectField.class) ? getOptionsForField(fieldName) : null;
            // Matches on string form: stored Integer 1 against an option with value "1" and name
            // "Open" gives "Open"; a value with no matching option is shown raw.
            if (options != null) {
                for (StaticSelectFieldOption option : options) {
                    if (option.value().equals(val.toString())) {
                        return option.name();
                    }
                }
                return val.toString();
            }
            if (val instanceof Boolean) {
                BooleanLabels labels = field.getAnnotation(BooleanLabels.class);
                // Without BooleanLabels the value shows as true or false.
                return labels == null ? val.toString() : ((Boolean) val ? labels.tRue() : labels.fAlse());
            }
            if (val instanceof Date) {
                return displayFormat(field).format((Date) val);
            }
            // Numbers are formatted only when annotated, e.g. pattern #,##0.00 turns 1234.5 into
            // 1,234.50; other numbers use toString.
            if (val instanceof Number && field.isAnnotationPresent(NumberFormat.class)) {
                return new DecimalFormat(field.getAnnotation(NumberFormat.class).pattern()).format(val);
            }
            return val.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Renders "&lt;linkField&gt;_&lt;subField&gt;" as the sub-field of the linked object; "" when unknown.
     */
    public String renderExtendedField(String key) {
        try {
            int sep = key.indexOf('_');
            // Without an underscore there is no link part to follow, so nothing is shown.
            if (sep < 0) {
                return "";
            }
            DatabaseObject linked = getLinkedToValue(key.substring(0, sep));
            String sub = key.substring(sep + 1);
            // A linked DataModule renders its own sub-field, so that type's labels, options and
            // formats apply; any other object falls back to its raw get value.
            if (linked instanceof DataModule) {
                return ((DataModule) linked).renderField(sub);
            }
            return linked == null || linked.get(sub) == null ? "" : linked.get(sub).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Default colour for every field; a subclass can override it per field name.
     */
    public String getTextColor(String fieldName) {
        return "inherit";
    }

    // ---------------------------------------------------------------- links
    /**
     * The class a link field points to: @LinkedTo(type), where Staff and @LinkedToStaff mean the database's staff
     * class; null for a field that is no link.
     */
    private static Class linkedClass(Field field, Database db) {
        if (field == null) {
            return null;
        }
        // A field with neither link annotation ends with type null, which every caller treats as
        // no link.
        Class type = field.isAnnotationPresent(LinkedTo.class) ? field.getAnnotation(LinkedTo.class).type() : null;
        // Both LinkedToStaff and LinkedTo(type = Staff) resolve to the database's staff class, and
        // to null when no database is given.
        if (field.isAnnotationPresent(LinkedToStaff.class) || Staff.class.equals(type)) {
            type = db == null ? null : db.getStaffClass();
        }
        return type;
    }

    public String getLinkedToType(String fieldName) {
        Class type = linkedClass(dataField(fieldName), getDatabase());
        // Returns the simple class name, e.g. Invoice, or null for a field that is no link.
        return type == null ? null : type.getSimpleName();
    }

    public Integer getLinkedToId(String fieldName) {
        Field field = dataField(fieldName);
        Object val = get(fieldName);
        // An id is returned only for a link field whose current value is a Number; a null, string
        // or non-link value gives null.
        if (field == null || !isLinkField(field) || !(val instanceof Number)) {
            return null;
        }
        // intValue truncates, so a Long id beyond int range wraps.
        return ((Number) val).intValue();
    }

    public DatabaseObject getLinkedToValue(String fieldName) {
        Integer id = getLinkedToId(fieldName);
        Class type = linkedClass(dataField(fieldName), getDatabase());
        // Both the id and the target class are needed; missing either means no linked object.
        if (id == null || type == null) {
            return null;
        }
        try {
            // Lookup failures are swallowed to null, so renderField then falls back to showing the
            // raw id.
            return Database.forType(type).docByFields(type, "id", id);
        } catch (Exception e) {
            return null;
        }
    }

    public LinkedHashMap<Object, DatabaseObject> getLinkedToOptions(String fieldName) {
        Class type = linkedClass(dataField(fieldName), getDatabase());
        // Copying into a new map means the removeIf in the query overload changes only this copy.
        return type == null ? new LinkedHashMap<>() : new LinkedHashMap<>(Database.forType(type).docsByFields(type));
    }

    /**
     * The link options whose display string contains query (case-insensitive).
     */
    public LinkedHashMap<Object, DatabaseObject> getLinkedToOptions(String fieldName, String query) {
        LinkedHashMap<Object, DatabaseObject> options = getLinkedToOptions(fieldName);
        // A null or blank query returns every option unfiltered.
        if (query == null || query.trim().isEmpty()) {
            return options;
        }
        String q = query.trim().toLowerCase();
        // Matching is on the trimmed, lower-cased query inside each object's lower-cased toString,
        // e.g. query " north " keeps an object shown as North Depot.
        options.values().removeIf(doc -> !String.valueOf(doc).toLowerCase().contains(q));
        return options;
    }

    /**
     * The value that pre-fills a link field with this object: its id.
     */
    public String renderForLinkedFieldAsString() {
        // An unsaved object, with no id yet, pre-fills an empty string.
        return id == null ? "" : id.toString();
    }

    /**
     * Parses "&lt;Type&gt;:&lt;id&gt;" (doc type, colon, id) into the object it names; null on bad input.
     */
    public static DatabaseObject parseLinked(String value, Database db) {
        try {
            // lastIndexOf lets the type part contain colons; e.g. Invoice:42 looks up id 42 of
            // type Invoice. No colon, a null value or a non-numeric id each throw and give null.
            int sep = value.lastIndexOf(':');
            return db.docByIdAndType(Integer.valueOf(value.substring(sep + 1).trim()), value.substring(0, sep).trim());
        } catch (Exception e) {
            return null;
        }
    }

    public <T extends DataModule> LinkedHashMap<Integer, T> getAttachedReferences(String referredType) {
        LinkedHashMap<Integer, T> out = new LinkedHashMap<>();
        // An unsaved object can have no references, so the map stays empty.
        if (id == null) {
            return out;
        }
        try {
            Database db = getDatabase();
            // Reference rows are matched on this object's id and type and on the requested
            // referred type.
            LinkedHashMap<Integer, DataModuleReference> refs = db.docsByFields(DataModuleReference.class,
                    "objectId", id, "objectType", getType(), "referredObjectType", referredType);
            for (DataModuleReference ref : refs.values()) {
                // Each referred object is loaded by id and type; ones that no longer exist come
                // back null and are skipped, and results are keyed by the referred object's id.
                T doc = (T) db.docByIdAndType(ref.referredObjectId, referredType);
                if (doc != null) {
                    out.put(doc.id, doc);
                }
            }
        } catch (Exception e) {
            // Errors are printed to standard output and whatever was collected before the failure
            // is returned.
            e.printStackTrace(System.out);
        }
        return out;
    }

    /**
     * A "lat,lng" value as a map with BigDecimal latitude and longitude; null when empty or malformed.
     */
    public SmartHashMap getLocation(Field field) {
        try {
            // E.g. "12.5, -3.25" gives latitude 12.5 and longitude -3.25; a null value throws and
            // gives null, as does a non-numeric part.
            String[] parts = field.get(this).toString().split(",");
            // Anything other than exactly two comma-separated parts, such as three values, is
            // rejected.
            if (parts.length != 2) {
                return null;
            }
            SmartHashMap<String, Object> location = new SmartHashMap<>();
            location.put("latitude", new BigDecimal(parts[0].trim()));
            location.put("longitude", new BigDecimal(parts[1].trim()));
            return location;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- dates
    public static Time parseTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Tried in order: 12-hour with AM/PM, 24-hour with seconds, 24-hour without; e.g. "19:30"
        // fails the first two and parses with the third.
        for (String pattern : new String[]{"hh:mm a", "HH:mm:ss", "HH:mm"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range values such as 25:00 instead of rolling
                // them over.
                df.setLenient(false);
                return new Time(df.parse(value.trim()).getTime());
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Parses a date input: "MMM dd, yyyy" (or the field's @DateFormat style), or "hh:mm a" in the request's time
     * zone for a time-picker field. When value is null the field's current value is read through getter.
     */
    public static Timestamp getDateInput(Field field, String value, ValueGetter getter) {
        // A null value (not an empty one) means read the field's current input through the getter.
        if (value == null && getter != null) {
            value = getter.get(field.getName());
        }
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        List<SimpleDateFormat> formats = new ArrayList<>();
        // A time-picker field accepts only the time format in the request's zone; date patterns
        // are not tried.
        if (field.isAnnotationPresent(UsesTimePicker.class)) {
            formats.add(timePickerFormat());
        } else {
            // The fixed day format is tried before the field's own DateFormat style, so input
            // matching it wins even when a style is set.
            formats.add(new SimpleDateFormat("MMM dd, yyyy"));
            if (field.isAnnotationPresent(DateFormat.class)) {
                formats.add(new SimpleDateFormat(field.getAnnotation(DateFormat.class).style()));
            }
        }
        for (SimpleDateFormat df : formats) {
            try {
                // These formats stay lenient, and parse reads from the start of the string, so
                // text after a valid prefix does not cause a failure.
                return new Timestamp(df.parse(value.trim()).getTime());
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Whether this object's value of field equals value at the field's precision: time for time fields, else the day.
     */
    public boolean sameDateValue(Field field, Date value) {
        try {
            Object current = field.get(this);
            // When either side is null, the reference comparison is true only if both are null.
            if (current == null || value == null) {
                return current == value;
            }
            // Equality is at display precision: time-picker fields compare hours and minutes in
            // the request zone, Time fields HH:mm:ss, and other dates only the day, so two
            // timestamps on the same day hours apart count as equal.
            SimpleDateFormat df = field.isAnnotationPresent(UsesTimePicker.class) ? timePickerFormat()
                    : new SimpleDateFormat(Time.class.isAssignableFrom(field.getType()) ? "HH:mm:ss" : "yyyy-MM-dd");
            return df.format((Date) current).equals(df.format(value));
        } catch (Exception e) {
            // A current value that is not a Date fails the cast and counts as different.
            return false;
        }
    }

    // ---------------------------------------------------------------- type metadata
    public static boolean isHiddenTable(Class cls) {
        // Only the given class is checked, since HiddenTable is not @Inherited.
        return cls.isAnnotationPresent(HiddenTable.class);
    }

    public static String getModuleGroupId(Class cls) {
        InModuleGroup group = (InModuleGroup) cls.getAnnotation(InModuleGroup.class);
        return group == null ? null : group.id();
    }

    public boolean isSharedByAllClients() {
        return getClass().isAnnotationPresent(SharedByAllClients.class);
    }

    public static LinkedHashMap<String, Map> sideBarModules(Class cls) {
        try {
            // Instantiating lets a subclass's override of sideBarModules apply to a Class-only
            // call.
            return ((DataModule) cls.newInstance()).sideBarModules();
        } catch (Exception e) {
            // When instantiation fails the default single "main" module is built from the class's
            // labels.
            return defaultSideBarModules(getModelLabels(cls));
        }
    }

    private static LinkedHashMap<String, Map> defaultSideBarModules(ModelLabels labels) {
        Map<String, Object> main = new LinkedHashMap<>();
        // The main module's label is the plural name, or "All" when the type has no ModelLabels.
        main.put("label", labels != null ? labels.plural() : "All");
        // An empty conditions list means the main module applies no SQL filter.
        main.put("conditions", new ArrayList<String>());
        LinkedHashMap<String, Map> modules = new LinkedHashMap<>();
        modules.put("main", main);
        return modules;
    }

    /**
     * Sidebar sub-modules of this type: id to {label, conditions (SQL)}; by default only "main" without conditions.
     */
    public LinkedHashMap<String, Map> sideBarModules() {
        return defaultSideBarModules(getModelLabels());
    }

    /**
     * A new instance (taking the request served on this thread) of the custom page that the console registered as
     * the list page of cls (CustomPage.getListType()); null when there is none. The console is the website of the
     * "console.domain" setting.
     */
    public static DataConsole.CustomPage getCustomListPage(Class cls) {
        try {
            // The console is looked up by the console.domain setting and cast to DataConsole; a
            // missing setting or a site of another kind throws and ends in null.
            Website console = Application.getWebsite(Application.getEnvironment().getProperty("console.domain"));
            for (DataConsole.CustomPage page : ((DataConsole) console).customPages) {
                // The first registered page whose list type equals cls wins; a null cls never
                // matches.
                if (cls != null && cls.equals(page.getListType())) {
                    // A fresh instance is built on every call, so usesCustomListPage constructs a
                    // page just to test for one.
                    return page.getClass().getDeclaredConstructor().newInstance();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean usesCustomListPage(Class cls) {
        return getCustomListPage(cls) != null;
    }

    // ---------------------------------------------------------------- custom actions
    /**
     * Buttons of the registered CustomAction types whose @BulkAction names this class; bulk actions are bulk and
     * table buttons, and entry buttons too when they carry an @ActionedObjectLink.
     */
    public List<CustomActionButton> getCustomActionButtons(DataConsoleUser user, boolean bulk, boolean table, boolean entry) {
        List<CustomActionButton> buttons = new ArrayList<>();
        Database db = getDatabase();
        // Scans every data type registered with this object's database for matching actions.
        for (Class type : db.getDataTypes().values()) {
            // Keeps CustomAction types with a BulkAction whose resolved class equals this exact
            // runtime class, so an action targeting a superclass does not match.
            if (!CustomAction.class.isAssignableFrom(type) || !type.isAnnotationPresent(BulkAction.class)
                    || !getClass().equals(CustomAction.actionedClass((BulkAction) type.getAnnotation(BulkAction.class), db))) {
                continue;
            }
            ActionLabel label = (ActionLabel) type.getAnnotation(ActionLabel.class);
            ModelLabels labels = getModelLabels(type);
            // Label precedence is ActionLabel, then the action's singular model label, then its
            // simple class name; the icon name is always bolt.
            CustomActionButton button = new CustomActionButton(label != null ? label.label()
                    : labels != null ? labels.singular() : type.getSimpleName(), "bolt", type);
            button.bulkEnabled = true;
            button.tableEnabled = true;
            button.entryEnabled = type.isAnnotationPresent(ActionedObjectLink.class);
            // A button is kept when bulk or table buttons are asked for, or entry buttons are
            // asked for and this one is entry-enabled; e.g. entry alone skips an action without
            // ActionedObjectLink. shouldShowCustomButton may still veto it.
            if ((bulk || table || (entry && button.entryEnabled))
                    && shouldShowCustomButton(button)) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /**
     * Default lets every matching button through; a subclass can override it to hide a button.
     */
    protected boolean shouldShowCustomButton(CustomActionButton button) {
        return true;
    }

    // ---------------------------------------------------------------- hooks and locks
    public void afterChange(ChangeLogEntry changes, DataConsole website) {
    }

    /**
     * No-op default run after a hard delete; subclasses override it.
     */
    public void afterHardDelete() {
    }

    public boolean modificationLocked() {
        // Default leaves every record open to modification.
        return false;
    }

    public boolean importLocked() {
        // Default leaves import open for this type.
        return false;
    }

    public static boolean importLocked(Class cls) {
        try {
            // A class that cannot be instantiated counts as not locked.
            return ((DataModule) cls.newInstance()).importLocked();
        } catch (Exception e) {
            return false;
        }
    }

    public String postActionRedirectMessage(boolean edit) {
        ModelLabels labels = getModelLabels();
        // E.g. with singular label Invoice and edit true the message is "Invoice updated"; without
        // labels the type name takes its place.
        return (labels != null ? labels.singular() : getType()) + (edit ? " updated" : " added");
    }

    public String postActionChainUrl(boolean edit) {
        // An unsaved object has no detail page, so the chain goes back to its type's list.
        if (id == null) {
            return "list?type=" + getType();
        }
        // E.g. id 7 of type Invoice gives detail?id=7&type=Invoice.
        return "detail?id=" + id + "&type=" + getType();
    }

    public String postActionRedirectUrl(boolean edit) {
        // The same target made absolute with a leading slash, e.g. /detail?id=7&type=Invoice.
        return "/" + postActionChainUrl(edit);
    }

}
