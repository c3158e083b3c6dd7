/*
 * Starts CellTracker under Robolectric, feeds it radio and GPS events through RunCellTracker's
 * script lines, then checks view texts, played tone types, log output and cells.csv rows. start
 * writes the base station table before building the activity, because the table is mapped only
 * once, in onCreate. setUp resets CellTracker's static switches and reference position, since
 * statics outlive each activity; within one test, though, a GPS fix made before a second start
 * carries over.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;

// Drives CellTracker's registered listener through radio script lines (RunCellTracker.play)
@RunWith(RobolectricTestRunner.class)
public class CellTrackerTest {
    /**
     * Operator settings made here and the listener registered here are the ones the activity sees,
     * as the first test checks.
     */
    ShadowTelephonyManager radio;

    @Before
    public void setUp() {
        CellTracker.debugLog = false;
        CellTracker.cellLogging = true;
        CellTracker.soundOn = true;
        CellTracker.refLatitude = CellTracker.refLongitude = 0;
        radio = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Always rewrites basestations.dat, so start with no lines leaves an empty table and
     * mmapResult 0.
     */
    static CellTracker start(String... table) throws Exception {
        RunCellTracker.writeTable(Arrays.asList(table));
        return Robolectric.buildActivity(CellTracker.class).setup().get();
    }

    static void play(CellTracker t, String... lines) {
        for (String line : lines) {
            RunCellTracker.play(t, line);
        }
    }

    static String text(CellTracker t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    /**
     * Collects the type of each tone played so far, in play order.
     */
    static List<Integer> tones() {
        List<Integer> types = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            types.add(tone.type());
        }
        return types;
    }

    @Test
    public void startRegistersTheListenerAndShowsTheNetworkAndDestroyUndoesIt() {
        // Set before setup, since readNetworkInfo runs in onCreate.
        radio.setNetworkOperator("310260");
        ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).setup();
        CellTracker t = controller.get();
        assertTrue(radio.getListener() instanceof CellStateListener);
        assertEquals(PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, radio.getEventFlags());
        // No data event has arrived yet, so the expected text shows type UNKNOWN and state
        // DISCONNECTED.
        assertEquals("MCC 310 MNC 260 UNKNOWN DISCONNECTED GSM no LTE", text(t, R.id.network));
        assertTrue(shadowOf(t.locationManager).getLocationUpdateListeners().contains(t));

        // destroy must undo both the radio and the GPS registration.
        controller.destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, radio.getEventFlags());
        assertTrue(shadowOf(t.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gsmFixShowsTheCellAndRereadsTheNetwork() throws Exception {
        radio.setNetworkOperator("310260");
        CellTracker t = start();
        // 65611 is 65536 + 75, and the expected cell text shows cell 75, RNC 1 and PSC -1; the
        // network line is re-read after the operator change and shows MNC 12.
        play(t, "operator 310012 gsm", "gsm 1234 65611");
        assertEquals("GSM 310-260-1234-75 RNC 1 PSC -1 cells 1", text(t, R.id.cell));
        assertTrue(text(t, R.id.network).startsWith("MCC 310 MNC 12 "));
        assertTrue(tones().isEmpty());
    }

    @Test
    public void cdmaFixInRangePutsTheBaseOnTheMap() throws Exception {
        CellTracker t = start();
        // BID 4657 is 0x1231, which gives sector 1; 685440 and -1761552 quarter arc-seconds are
        // 47.6 and -122.33 degrees.
        play(t, "cdma 4657 685440 -1761552 4 5");
        assertEquals("CDMA 0-4-5-4657 sector 1 cells 1", text(t, R.id.cell));
        assertEquals("centre 47.60000 -122.33000, base 47.60000 -122.33000 sector 1 network", text(t, R.id.map));
        assertEquals(Arrays.asList(2), tones());
    }

    @Test
    public void cdmaFixWithoutPositionTakesItFromTheTable() throws Exception {
        // Two records give mmapResult 2. Only the second matches BID 4660 (0x1234, sector 4), and
        // its 720000 and -1440000 give 50 and -100 degrees.
        CellTracker t = start("table 4 5 4761 0 0", "table 4 5 4660 720000 -1440000");
        assertEquals(2, t.mmapResult);
        // Latitude and longitude of Integer.MAX_VALUE form a fix without position, and the
        // expected map shows the table's base.
        play(t, "cdma 4660 2147483647 2147483647 4 5");
        assertEquals("centre 50.00000 -100.00000, base 50.00000 -100.00000 sector 4 table", text(t, R.id.map));
        assertEquals(Arrays.asList(2), tones());

        t = start("table 4 5 4660 720000 -1440000");
        // A position of 0 0 is expected to fall back to the table as well.
        play(t, "cdma 4660 0 0 4 5");
        assertEquals("centre 50.00000 -100.00000, base 50.00000 -100.00000 sector 4 table", text(t, R.id.map));
    }

    @Test
    public void tableMissOrNoTableLeavesTheBaseUnknownAndCentresOnTheReference() throws Exception {
        CellTracker t = start();
        assertEquals(0, t.mmapResult);
        // With no table at all, the base stays unknown and the map centres on the GPS fix.
        play(t, "gps 47.6 -122.33", "cdma 4660 2147483647 2147483647 4 5");
        assertEquals("centre 47.60000 -122.33000, no base", text(t, R.id.map));

        // Record 4761 doesn't match BID 4660. refLatitude is not reset by the second start, so the
        // centre is still the earlier fix.
        t = start("table 4 5 4761 720000 -1440000");
        play(t, "cdma 4660 2147483647 2147483647 4 5");
        assertFalse(t.baseKnown);
        assertEquals("centre 47.60000 -122.33000, no base", text(t, R.id.map));
        assertTrue(tones().isEmpty());
    }

    @Test
    public void outOfRangePositionIsAdjustedToTheReference() throws Exception {
        CellTracker t = start();
        // -10 and -122.33 degrees with their sign bits lost
        play(t, "gps -10.01 -122.34", "cdma 4657 4050304 6627056 4 5");
        assertEquals("centre -10.00000 -122.33000, base -10.00000 -122.33000 sector 1 adjusted", text(t, R.id.map));
        assertEquals(Arrays.asList(2), tones());
    }

    @Test
    public void outOfRangePositionWithoutReferenceStaysUnknown() throws Exception {
        CellTracker t = start();
        // With the reference still at 0, 0, the test expects the base to stay unknown and no tone
        // to play.
        play(t, "cdma 4657 685440 6627056 4 5");
        assertFalse(t.baseKnown);
        assertEquals("centre 0.00000 0.00000, no base", text(t, R.id.map));
        assertTrue(tones().isEmpty());
    }

    @Test
    public void sectorStepsOfMoreThanOneTurn() throws Exception {
        CellTracker t = start();
        // BIDs 0x1231, 0x1234, 0x1232, 0x1233
        play(t, "cdma 4657 2147483647 2147483647 4 5", "cdma 4660 2147483647 2147483647 4 5",
                "cdma 4658 2147483647 2147483647 4 5", "cdma 4659 2147483647 2147483647 4 5");
        // The three sector changes 1 to 4, 4 to 2 and 2 to 3 are expected to give exactly one
        // BEEP2 followed by one BEEP.
        assertEquals(Arrays.asList(ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_BEEP), tones());
    }

    @Test
    public void bidsDifferingOutsideTheSectorDigitDoNotTurn() throws Exception {
        CellTracker t = start();
        // BIDs 0x1231, 0x1334
        play(t, "cdma 4657 2147483647 2147483647 4 5", "cdma 4916 2147483647 2147483647 4 5");
        // 0x1231 and 0x1334 share sector digit 1, so turnIndex stays 0 even though the BIDs
        // differ.
        assertEquals(0, t.turnIndex);
        assertTrue(tones().isEmpty());
    }

    @Test
    public void unknownLocationClassChangesNothing() throws Exception {
        CellTracker t = start();
        // This CellLocation is neither GSM nor CDMA; the views stay empty and latRaw keeps its
        // start value, Integer.MAX_VALUE.
        radio.setCellLocation(new CellLocation() {
            @Override
            public void fillInNotifierBundle(Bundle bundle) {
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public void setStateInvalid() {
            }
        });
        assertEquals("", text(t, R.id.cell));
        assertEquals("", text(t, R.id.map));
        assertEquals(Integer.MAX_VALUE, t.latRaw);
    }

    @Test
    public void signalShowsTheValuesAndOnLtePlaysTone3() throws Exception {
        CellTracker t = start();
        // Only CDMA values are set here, so the GSM fields show 99 and Integer.MAX_VALUE, and the
        // LTE view stays hidden while off LTE.
        play(t, "signal cdma -80 -90 -85 -60 7");
        assertEquals("ASU 99 BER 2147483647 CDMA -80 EcIo -90 EVDO -85 SNR 7 EcIo -60", text(t, R.id.signal));
        assertEquals(View.GONE, t.findViewById(R.id.lte).getVisibility());

        // data 2 13 puts the phone on LTE before the LTE signal arrives, so both LTE views become
        // visible.
        play(t, "data 2 13", "signal lte -70 -95 -10 12 9");
        assertTrue(text(t, R.id.lte).startsWith("RSSI -70 RSRP -95 RSRQ -10 RSSNR 12 CQI 9 "));
        assertEquals(View.VISIBLE, t.findViewById(R.id.identity).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.lte).getVisibility());
        assertEquals(Arrays.asList(91, 3), tones());
    }

    @Test
    public void leavingLtePlaysTone1OnceAndHidesTheLteViews() throws Exception {
        CellTracker t = start();
        // Two GSM signals after leaving LTE are expected to add tone 1 only once.
        play(t, "data 2 13", "signal lte -70 -95 -10 12 9", "data 2 3", "signal gsm -75 2", "signal gsm -75 2");
        assertEquals(Arrays.asList(91, 3, 0, 1), tones());
        assertEquals(View.GONE, t.findViewById(R.id.identity).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.lte).getVisibility());
    }

    @Test
    public void lteCellInfoShowsIdentityAndSignal() throws Exception {
        CellTracker t = start();
        play(t, "lte 310 260 4660 123456 7 -70 -95 -10 12 9 5");
        assertEquals("MCC 310 MNC 260 TAC 4660 CI 123456 PCI 7", text(t, R.id.identity));
        // TA appears twice, the timing advance and its field copy, both 5.
        assertEquals("RSSI -70 RSRP -95 RSRQ -10 RSSNR 12 CQI 9 TA 5 5", text(t, R.id.lte));
    }

    @Test
    public void unavailableLteValuesShowAsMinusOne() throws Exception {
        CellTracker t = start();
        // Values the platform marks unavailable are expected to show as -1.
        play(t, "lte 310 260 -1 -1 -1 0 0 99 99 99 -5");
        assertEquals("MCC 310 MNC 260 TAC -1 CI -1 PCI -1", text(t, R.id.identity));
        assertEquals("RSSI -1 RSRP -1 RSRQ -1 RSSNR -1 CQI -1 TA -1 -1", text(t, R.id.lte));
    }

    @Test
    public void connectOnLte() throws Exception {
        CellTracker t = start();
        play(t, "data 2 13");
        assertEquals("DATA LTE CONNECTED", text(t, R.id.data));
        assertTrue(t.hasLte);
        assertTrue(text(t, R.id.network).endsWith(" LTE CONNECTED GSM LTE"));
        assertEquals(Arrays.asList(91), tones());
    }

    @Test
    public void disconnectUnknownStateAndSoundOff() throws Exception {
        CellTracker t = start();
        // Leaving LTE for 1xRTT is expected to reset the LTE signal values to -1.
        play(t, "lte 310 260 4660 123456 7 -70 -95 -10 12 9 5", "data 0 7");
        assertEquals("DATA 1xRTT DISCONNECTED", text(t, R.id.data));
        assertTrue(text(t, R.id.lte).startsWith("RSSI -1 RSRP -1 RSRQ -1 RSSNR -1 CQI -1 "));

        play(t, "data 7 99");
        // Type 99 and state 7 both fall outside their name tables.
        assertEquals("DATA UNKNOWN UNKNOWN", text(t, R.id.data));

        // With soundOn false, returning to LTE adds no tone to the earlier list.
        CellTracker.soundOn = false;
        play(t, "data 2 13");
        assertEquals(Arrays.asList(1, 0), tones());
    }

    @Test
    public void dataActivityLogsOnlyWithDebugLog() throws Exception {
        CellTracker t = start();
        play(t, "activity 1");
        // With debugLog off, the data activity event writes no log entry.
        assertTrue(ShadowLog.getLogsForTag("onDataActivity").isEmpty());

        CellTracker.debugLog = true;
        play(t, "activity 1", "data 2 13", "activity 3");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("onDataActivity");
        // With debugLog on, the entry made before LTE is expected at WARN and the one made on LTE
        // at INFO.
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("DATA_ACTIVITY_IN 0", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals("DATA_ACTIVITY_INOUT 2", logs.get(1).msg);
    }

    @Test
    public void eachEventLogsItsRow() throws Exception {
        CellTracker t = start();
        // Each event is expected to log one row: BASE, SSI, CELLINFO and DATA.
        play(t, "cdma 4657 685440 -1761552 4 5", "signal cdma -80 -90 -85 -60 7",
                "lte 310 260 4660 123456 7 -70 -95 -10 12 9 5", "data 2 13");
        List<String> rows = Files.readAllLines(new File(t.getExternalFilesDir(null), "cells.csv").toPath());
        assertEquals(4, rows.size());
        // Columns follow logCellRow's order; networkType and dataState stay 0 until the DATA row,
        // where they become 13 and 2.
        assertTrue(rows.get(0).endsWith(",BASE,0,0,0,0,0,0,4,5,4657,1,47.6,-122.33,0,0,0,0,0,-1,-1,-1,-1,-1,-1,-1,-1"));
        assertTrue(rows.get(1).endsWith(",SSI,0,0,0,0,0,0,4,5,4657,1,47.6,-122.33,99,-80,-90,-85,7,"
                + "2147483647,2147483647,2147483647,2147483647,2147483647,-1,-1,-1"));
        assertTrue(rows.get(2).endsWith(",CELLINFO,0,0,0,0,0,0,4,5,4657,1,47.6,-122.33,99,-80,-90,-85,7,"
                + "-70,-95,-10,12,9,4660,123456,7"));
        assertTrue(rows.get(3).endsWith(",DATA,13,2,0,0,0,0,4,5,4657,1,47.6,-122.33,99,-80,-90,-85,7,"
                + "-70,-95,-10,12,9,4660,123456,7"));
    }
}
