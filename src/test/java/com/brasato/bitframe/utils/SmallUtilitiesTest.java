/*
 * Each test builds its own data and undoes what would persist: the properties directory is deleted
 * and the task scheduler is shut down in finally blocks. ReminderTask.runs is never reset, so it
 * is compared with its value from before the run. The database used by the task test comes from
 * the same test settings that setUp points the application at.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.dao.Task;
import com.brasato.bitframe.dbm.BitframeDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.svenson.DynamicProperties;
import org.svenson.util.DynamicPropertiesUtil;

import static org.junit.jupiter.api.Assertions.*;

/**
 * PropsFile, the Smart containers, scheduled jobs and tasks, upload progress and bean properties
 */
public class SmallUtilitiesTest {

    /**
     * Counts executions in a static counter shared by all instances.
     */
    public static class ReminderTask extends Task {

        static final AtomicInteger runs = new AtomicInteger();

        @Override
        public void execute() {
            runs.incrementAndGet();
        }
    }

    static class CountingJob extends Job {

        /**
         * Released once run has been called three times; with a 20 ms period that takes about 60
         * ms.
         */
        final CountDownLatch latch = new CountDownLatch(3);
        final String id;

        CountingJob(String id) {
            this.id = id;
            period = 20;
            unit = TimeUnit.MILLISECONDS;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void run() {
            latch.countDown();
        }
    }

    public static class Settings implements DynamicProperties {

        /**
         * title is a plain bean property with a getter and setter; any other name goes into extra
         * through the DynamicProperties methods.
         */
        private String title = "Claims";
        private final Map<String, Object> extra = new LinkedHashMap<>();

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public Set<String> propertyNames() {
            return extra.keySet();
        }

        @Override
        public Object getProperty(String name) {
            return extra.get(name);
        }

        @Override
        public void setProperty(String name, Object value) {
            extra.put(name, value);
        }
    }

    @BeforeAll
    static void setUp() {
        // getResourceFile and getEnvironment read their paths and the database URL from these test
        // settings.
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
    }

    @Test
    void propsFileLoadsFromTheResourcesDirAndStores() throws Exception {
        File file = Application.getResourceFile("docs-props/limits.properties");
        // The file is written under the resources directory before PropsFile reads it, so
        // newP("docs-props", "limits") resolves to this same path.
        FileUtils.writeStringToFile(file, "maxUpload=5\n", StandardCharsets.UTF_8);
        try {
            PropsFile props = PropsFile.newP("docs-props", "limits");
            assertEquals("5", props.getProp("maxUpload"));
            props.setProperty("maxUpload", "8");
            props.setProperty("unit", "MB");
            props.store();
            PropsFile reloaded = PropsFile.newP(file);
            assertEquals("8", reloaded.getProp("maxUpload"));
            assertTrue(reloaded.containsKey("unit"));
            // A missing properties file gives null, but storing into a directory that does not
            // exist throws RuntimeException.
            assertNull(PropsFile.newP("docs-props", "missing"));
            assertThrows(RuntimeException.class, () -> PropsFile.store(new File(file.getParentFile(), "missing/limits.properties"), props.getProps()));
        } finally {
            // Deletes the whole docs-props directory even when an assertion fails, so later runs
            // start without it.
            FileUtils.deleteDirectory(file.getParentFile());
        }
    }

    @Test
    void smartContainersConvertOrGiveNull() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("count", "5");
        map.put("price", 2.5);
        map.put("flag", "true");
        map.put("day", "2020-01-31");
        map.put("blank", "  ");
        map.put("tags", List.of("a", "7"));
        map.put("child", Map.of("n", 3));
        SmartMapContainer smart = new SmartMapContainer(map);
        assertEquals(5, smart.getInt("count"));
        // getInt gives null for 2.5 and does not truncate, while getDecimal gives BigDecimal 2.5.
        assertNull(smart.getInt("price"));
        assertEquals(new BigDecimal("2.5"), smart.getDecimal("price"));
        assertTrue(smart.getBoolean("flag"));
        // The date string is parsed with the given pattern and comes back as a Timestamp at
        // midnight.
        assertEquals(Timestamp.valueOf("2020-01-31 00:00:00"), smart.getSQLDate("day", "yyyy-MM-dd"));
        assertNull(smart.getProperString("blank"));
        // Nested lists and maps come back as smart containers too, so getInt converts "7" and 3
        // there as well.
        assertEquals(7, smart.getList("tags").getInt(1));
        assertEquals(3, smart.getMap("child").getInt("n"));
        assertEquals("[\"a\",\"7\"]", smart.getList("tags").toString());
        // Trimming the original map changes what smart prints, so the container reads through the
        // map it was given and holds no copy.
        map.keySet().retainAll(List.of("count", "price"));
        assertEquals("{\"count\":\"5\",\"price\":2.5}", smart.toString());

        SmartHashMap<String, Object> hash = new SmartHashMap<>();
        hash.put("n", "12345678901234567890");
        // A 20-digit string, beyond the range of long, converts to BigInteger without loss.
        assertEquals(new java.math.BigInteger("12345678901234567890"), hash.getBigInteger("n"));
    }

    @Test
    void registeredJobsRunPeriodicallyAndOnlyOncePerId() throws Exception {
        CountingJob job = new CountingJob("docs-counting");
        CountingJob sameId = new CountingJob("docs-counting");
        try {
            TaskManager.registerJob(job);
            // A second job with the same id is ignored: the first job's latch reaches zero within
            // 5 seconds while the second's stays at 3.
            TaskManager.registerJob(sameId);
            assertTrue(job.latch.await(5, TimeUnit.SECONDS));
            assertEquals(3, sameId.latch.getCount());
        } finally {
            // Runs even when an assertion fails, so the scheduler does not keep firing after the
            // test.
            TaskManager.shutDown();
        }
    }

    @Test
    void aTaskExecutesOnceAndIsSavedAsExecuted() {
        // Opens its own database handle with the URL from the test settings and registers the task
        // type so the task can be stored.
        BitframeDatabase db = new BitframeDatabase(Application.getEnvironment().getProperty("db.url"), "root", "");
        db.registerType(ReminderTask.class);
        ReminderTask task = new ReminderTask();
        // Due one minute from now; delay is the time left in milliseconds, so right after creation
        // it lies between 50000 and 60000.
        task.executionDate = new Timestamp(System.currentTimeMillis() + 60000);
        db.createDoc(task);
        assertTrue(task.delay() > 50000 && task.delay() <= 60000);
        int before = ReminderTask.runs.get();
        // Two calls to run execute the task only once, and the stored row then has executed set.
        task.run();
        task.run();
        assertEquals(before + 1, ReminderTask.runs.get());
        assertTrue(db.docByFields(ReminderTask.class, "id", task.id).executed);
    }

    @Test
    void uploadProgressIsAPercentageOfTheContentLength() {
        UploadProgressListener listener = new UploadProgressListener();
        assertEquals(0.0, listener.percentComplete());
        // 50 of 200 bytes read gives 25 percent.
        listener.update(50, 200, 1);
        assertEquals(25.0, listener.percentComplete());
        // Once an error is set, the listener reports 100 percent.
        listener.setError(new Exception("aborted"));
        assertEquals(100.0, listener.percentComplete());
    }

    @Test
    void beanAndDynamicPropertiesAreReadAndWritten() {
        Settings settings = new Settings();
        DynamicPropertiesUtil.setProperty(settings, "title", "Payments");
        DynamicPropertiesUtil.setProperty(settings, "color", "blue");
        // title went through the bean setter and color through setProperty, and
        // getAllPropertyNames lists both kinds.
        assertEquals("Payments", DynamicPropertiesUtil.getProperty(settings, "title"));
        assertEquals("blue", DynamicPropertiesUtil.getProperty(settings, "color"));
        assertEquals(Set.of("title", "color"), DynamicPropertiesUtil.getAllPropertyNames(settings));
    }
}
