/*
 * Checks, under Robolectric, the rules behind the version gate, the SQL asset script splitter,
 * date parsing and formatting, and rounding. Each test builds its own inputs. Only the version
 * test writes shared state, by replacing the static WsVersion.instance. The SQL test first writes
 * an asset package into the temporary folder through assetsWith and then reads it back.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.teltator.mobisoins.libs.WsVersion;
import com.teltator.mobisoins.sync.SqlScriptReader;
import com.teltator.mobisoins.utils.DateUtils;
import com.teltator.mobisoins.utils.NumberUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the utilities rest on — version comparison, SQL script splitting, date formats, rounding. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Gives each test a fresh directory that is removed afterwards, so the zip written by
     * assetsWith never carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void versionsCompareNumericallyPartByPart() {
        WsVersion.instance = new WsVersion("1.85.0.0");
        assertTrue(WsVersion.isAtLeast("1.9.0.0"));
        assertTrue(WsVersion.isAtLeast("1.85.0.0"));
        assertFalse(WsVersion.isAtLeast("1.85.0.1"));
        assertTrue(WsVersion.isBelow(""));

        // With only two parts, 2.1 is not at least 2.1.0, so a missing part does not compare as an
        // explicit zero, yet getPart still reads the missing revision as 0.
        WsVersion.instance = new WsVersion("2.1");
        assertFalse(WsVersion.isAtLeast("2.1.0"));
        assertEquals(0, WsVersion.getPart("2.1", WsVersion.VersionPart.REVISION));
    }

    /** An asset manager over a package holding only assets/sql/test.sql with the given text. */
    private AssetManager assetsWith(String script) throws Exception {
        // The file name is fixed, so assetsWith can run once per test; TemporaryFolder.newFile
        // refuses a file that already exists.
        File apk = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/sql/test.sql"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Registering the zip as an asset path makes its assets/ entries readable under
        // sql/test.sql, the path readStatements is given.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    @Test
    public void sqlScriptSplitsOnSemicolonsOutsideQuotesAndDropsComments() throws Exception {
        String script = "-- schéma\n"
                + "CREATE TABLE t (\n"
                + "    id INTEGER,\n"
                + "\n"
                + "    label TEXT);\n"
                + "/* bloc\n"
                + "   ; sur plusieurs lignes */\n"
                + "{ note ;\n"
                + "}\n"
                + "INSERT INTO t VALUES (1, 'a;b');INSERT INTO t VALUES (2, 'l''eau')\n";
        assertEquals(Arrays.asList("CREATE TABLE t ( id INTEGER, label TEXT)",
                "INSERT INTO t VALUES (1, 'a;b')", "INSERT INTO t VALUES (2, 'l''eau')"),
                SqlScriptReader.readStatements("sql/test.sql", assetsWith(script)));
    }

    @Test
    public void datesParseStoredFormatWithDayOnlyFallbackAndStrictValidation() {
        // A date-only string parsed with the full pattern still succeeds and lands on midnight,
        // while an empty string gives null instead of throwing.
        assertEquals("2026-01-05 00:00:00",
                DateUtils.formatDate(DateUtils.parseDate("2026-01-05", "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss"));
        assertNull(DateUtils.parseDate("", "yyyy-MM-dd HH:mm:ss"));
        assertTrue(DateUtils.isValidDate("2026-01-05 10:00:00", "yyyy-MM-dd HH:mm:ss"));
        // Validation is strict: February 30 is rejected instead of rolling over into March.
        assertFalse(DateUtils.isValidDate("2026-02-30 10:00:00", "yyyy-MM-dd HH:mm:ss"));
        // addTime with 08:15 yields 08:15 on the same day, so it sets the time of day rather than
        // adding to 10:00.
        assertEquals("2026-01-05 08:15:00",
                DateUtils.formatDate(DateUtils.addTime("2026-01-05 10:00:00", "08:15"), "yyyy-MM-dd HH:mm:ss"));
        // Dates also travel as yyyyMMdd integers, and 20260105 survives the round trip.
        assertEquals(20260105, DateUtils.toDateInt(DateUtils.parseDateInt(20260105)));
        // Two and a half hours give 2, so partial hours are dropped.
        assertEquals(2, DateUtils.getHoursBetween(DateUtils.parseDate("2026-01-05 08:00:00", "yyyy-MM-dd HH:mm:ss"),
                DateUtils.parseDate("2026-01-05 10:30:00", "yyyy-MM-dd HH:mm:ss")));
    }

    @Test
    public void roundingRaisesOneDecimalToTwoAndTruncatesAtZero() {
        // At one decimal, 2.375 gives 2.38, a result with two decimals.
        assertEquals(2.38, NumberUtils.roundDouble(2.375, 1), 0);
        // At zero decimals, 2.9 becomes 2.0 rather than 3.0.
        assertEquals(2.0, NumberUtils.roundDouble(2.9, 0), 0);
    }
}
