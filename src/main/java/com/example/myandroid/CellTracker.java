/*
 * Runs the cell tracking screen. onCreate opens the base station table and the cells.csv log,
 * registers a CellStateListener for cell, signal, cell info and data events, and subscribes to GPS
 * fixes. The static helpers take the activity as a parameter and read or write its fields, so they
 * share one mutable state, and the update methods turn that state into the text of the network,
 * cell, signal, identity, lte, map and data views. GPS fixes land in the static reference
 * position, which adjustBaseStation and refreshMapView use.
 */
package com.example.myandroid;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// The launcher Activity: holds the cell state that CellStateListener fills, and shows it
public class CellTracker extends Activity implements LocationListener {
    /**
     * Switches read by the helpers at each call, so a change takes effect at once; being static
     * they outlive the activity, and the tests reset them in setUp.
     */
    static boolean debugLog = false;
    static boolean cellLogging = true;
    static boolean soundOn = true;
    /**
     * Last GPS fix in degrees, 0.0 until one arrives; being static, it carries over to the next
     * activity in the same process.
     */
    static double refLatitude;
    static double refLongitude;
    static String logTag = "CellTracker";

    /**
     * Indexed by network type number, so 13 gives LTE and 7 gives 1xRTT; networkTypeName guards
     * the index.
     */
    static final String[] NETWORK_TYPES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A",
            "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP", "GSM", "TD_SCDMA",
            "IWLAN", "LTE_CA", "NR"};
    static final int TONE_MS = 200;

    long cellTimeNow, cellTimeLocation, cellTimeSignal, cellTimeData;

    int gsmCidRaw, gsmCid, gsmRnc, gsmLac, gsmPsc;
    int lastReadLac, lastGsmCid, lastReadMnc;

    int netMcc, netMnc, registeredMcc, registeredMnc, networkType, dataState;
    boolean isGsm, hasLte, signalIsGsm, hadLte;

    int cdmaBid, cdmaNid, cdmaSid, latRaw, lonRaw;
    int lastCdmaSid, lastCdmaNid, lastCdmaBid, lastSector, sectorIndex, turnIndex;
    /**
     * Selects which hex digit of the BID computeSector returns: 4 picks the lowest digit, 3 the
     * next one up.
     */
    int cidDigits = 4;

    double baseLatitude, baseLongitude;
    /**
     * In the map marker's source label, baseTable takes precedence over baseFixed.
     */
    boolean baseKnown, baseFixed, baseTable;
    /**
     * Record count from BaseStationLookup.open, 0 when the table is missing or empty.
     */
    int mmapResult;
    BaseStationLookup baseStationLookup;

    Method lteTacMethod, lteCellIdMethod;
    Method lteSignalMethod, lteRsrpMethod, lteRsrqMethod, lteRssnrMethod, lteCqiMethod;
    Method timeStampTypeMethod, timeStampToStringMethod;
    /**
     * Each value is -1 until it is known, and the LTE views print these values as they are.
     */
    int lteTac = -1, lteCellId = -1, ltePci = -1, lteSs = -1, lteRsrp = -1, lteRsrq = -1, lteRssnr = -1,
            lteCqi = -1, lteTimingAdvance = -1, lteTimingAdvanceField = -1;

    int gsmAsu, gsmBer, cdmaDbm, cdmaEcIo, evdoDbm, evdoSnr, evdoEcio;

    PrintWriter cellStream;
    boolean autoCenter = true;

    String currentCell = "";
    /**
     * Distinct cell keys seen since start; its size is shown as the cell count.
     */
    final Set<String> cellsSeen = new HashSet<>();
    /**
     * Marker text built by updateMmapBase and shown by refreshMapView.
     */
    String mapMarker = "no base";

    TelephonyManager telephonyManager;
    LocationManager locationManager;
    ToneGenerator toneGenerator;
    CellStateListener cellStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Looked up before the listener is registered, so every callback sees them set; a null
        // entry means the running platform has no such public method.
        lteTacMethod = findMethod(CdmaCellLocation.class, "getLteTac");
        lteCellIdMethod = findMethod(CdmaCellLocation.class, "getLteCellId");
        lteSignalMethod = findMethod(SignalStrength.class, "getLteSignalStrength");
        lteRsrpMethod = findMethod(SignalStrength.class, "getLteRsrp");
        lteRsrqMethod = findMethod(SignalStrength.class, "getLteRsrq");
        lteRssnrMethod = findMethod(SignalStrength.class, "getLteRssnr");
        lteCqiMethod = findMethod(SignalStrength.class, "getLteCqi");
        timeStampTypeMethod = findMethod(CellInfo.class, "getTimeStampType");
        timeStampToStringMethod = findMethod(CellInfo.class, "timeStampTypeToString", int.class);

        // Both files live in the app's external files directory; the table must exist before
        // start, since it is mapped only here.
        File dir = getExternalFilesDir(null);
        baseStationLookup = new BaseStationLookup();
        mmapResult = baseStationLookup.open(new File(dir, "basestations.dat"));
        if (cellLogging) {
            try {
                // Opened for appending, so rows from earlier runs stay; if opening fails,
                // cellStream stays null.
                cellStream = new PrintWriter(new FileWriter(new File(dir, "cells.csv"), true));
            } catch (IOException e) {
                Log.e(logTag, "cells.csv " + e);
            }
        }
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

        // Fills the network view before any radio event arrives.
        readNetworkInfo();
        cellStateListener = new CellStateListener(this);
        // Registered after the table, the log and the tone generator are in place, so callbacks
        // find them ready.
        telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks for GPS fixes at most once a second with no minimum distance, delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    protected void onDestroy() {
        // Radio and GPS callbacks are stopped before the tone generator is released and the log
        // closed, so no late event touches them.
        telephonyManager.listen(cellStateListener, PhoneStateListener.LISTEN_NONE);
        locationManager.removeUpdates(this);
        toneGenerator.release();
        if (cellStream != null) {
            cellStream.close();
        }
        super.onDestroy();
    }

    // The GPS fix is the reference position
    @Override
    public void onLocationChanged(Location location) {
        refLatitude = location.getLatitude();
        refLongitude = location.getLongitude();
    }

    /**
     * getMethod sees only public methods, inherited ones included; a name or parameter list that
     * doesn't match gives null instead of an exception.
     */
    static Method findMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    void readNetworkInfo() {
        String operator = telephonyManager.getNetworkOperator();
        // Needs more than the three MCC digits: 310012 gives MCC 310 and MNC 12, while a null or
        // shorter operator keeps the previous values.
        if (operator != null && operator.length() > 3) {
            netMcc = Integer.parseInt(operator.substring(0, 3));
            netMnc = Integer.parseInt(operator.substring(3));
        }
        isGsm = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
        updateNetworkState(this);
    }

    static void recordCellLocation(CellTracker t, int mcc, int net, int area, int cell, boolean gsm) {
        // Builds a key such as GSM 310-260-1234-75; the set ignores a key it already holds, so
        // revisiting a cell doesn't raise the count.
        t.currentCell = (gsm ? "GSM " : "CDMA ") + mcc + "-" + net + "-" + area + "-" + cell;
        t.cellsSeen.add(t.currentCell);
    }

    // quarter arc-seconds to degrees
    static double rawToDegrees(int raw) {
        // 14400 quarter arc-seconds make a degree (4 × 3600), so 685440 gives 47.6.
        return raw / 14400.0;
    }

    // Latitude and longitude come as 22- and 23-bit two's-complement fields; each moves by whole
    // field spans to the value nearest the reference position.
    static Pair<Integer, Integer> adjustBaseStation(int latRaw, int lonRaw, double refLat, double refLon) {
        return new Pair<>(nearestRaw(latRaw, refLat * 14400, 1 << 22), nearestRaw(lonRaw, refLon * 14400, 1 << 23));
    }

    /**
     * Shifts raw by the whole number of spans that brings it closest to ref. For example, raw
     * 4050304 with ref -10.01 degrees (-144144) and span 4194304 gives (-144144 - 4050304) /
     * 4194304 ≈ -1.00003, which rounds to -1, so the result is -144000, or -10.0 degrees; a raw
     * already within half a span of ref is left unchanged.
     */
    static int nearestRaw(int raw, double ref, int span) {
        return (int) (raw + Math.round((ref - raw) / span) * span);
    }

    // The hex digit of bid that cidDigits chooses
    static int computeSector(CellTracker t, int bid) {
        // Bid 0x1234 with cidDigits 4 shifts by 0 and gives 4; with cidDigits 3 it shifts by 4 and
        // gives 3.
        return (bid >> ((4 - t.cidDigits) * 4)) & 0xf;
    }

    static void turnLeft(CellTracker t) {
        playTone(t, ToneGenerator.TONE_PROP_BEEP);
    }

    static void turnRight(CellTracker t) {
        playTone(t, ToneGenerator.TONE_PROP_BEEP2);
    }

    static void playTone(CellTracker t, int tone) {
        // soundOn is checked at each call, so clearing it silences the next tone.
        if (soundOn) {
            t.toneGenerator.startTone(tone, TONE_MS);
        }
    }

    static void showText(CellTracker t, int id, String text) {
        ((TextView) t.findViewById(id)).setText(text);
    }

    static void updateCellState(CellTracker t, boolean located) {
        // A false located refreshes only the signal view and keeps the last cell text.
        if (located) {
            // The cell kind comes from the prefix recordCellLocation wrote: GSM shows RNC and PSC,
            // CDMA shows the sector.
            String where = t.currentCell.startsWith("GSM")
                    ? " RNC " + t.gsmRnc + " PSC " + t.gsmPsc : " sector " + t.sectorIndex;
            showText(t, R.id.cell, t.currentCell + where + " cells " + t.cellsSeen.size());
        }
        showText(t, R.id.signal, "ASU " + t.gsmAsu + " BER " + t.gsmBer + " CDMA " + t.cdmaDbm + " EcIo " + t.cdmaEcIo
                + " EVDO " + t.evdoDbm + " SNR " + t.evdoSnr + " EcIo " + t.evdoEcio);
    }

    static void updateNetworkState(CellTracker t) {
        // Produces text such as MCC 310 MNC 260 UNKNOWN DISCONNECTED GSM no LTE.
        showText(t, R.id.network, "MCC " + t.netMcc + " MNC " + t.netMnc + " " + networkTypeName(t.networkType) + " "
                + dataStateName(t, t.dataState) + (t.isGsm ? " GSM" : " CDMA") + (t.hasLte ? " LTE" : " no LTE"));
    }

    static void updateCellIdentity(CellTracker t) {
        showText(t, R.id.identity, "MCC " + t.registeredMcc + " MNC " + t.registeredMnc + " TAC " + t.lteTac
                + " CI " + t.lteCellId + " PCI " + t.ltePci);
    }

    static void updateLteSignal(CellTracker t) {
        showText(t, R.id.lte, "RSSI " + t.lteSs + " RSRP " + t.lteRsrp + " RSRQ " + t.lteRsrq + " RSSNR " + t.lteRssnr
                + " CQI " + t.lteCqi + " TA " + t.lteTimingAdvance + " " + t.lteTimingAdvanceField);
    }

    // Shows the LTE views, with the latest LTE signal values, only while on LTE
    static void updateLteType(CellTracker t) {
        updateLteSignal(t);
        int visibility = t.hasLte ? View.VISIBLE : View.GONE;
        t.findViewById(R.id.identity).setVisibility(visibility);
        t.findViewById(R.id.lte).setVisibility(visibility);
    }

    static void updateMmapBase(CellTracker t, boolean known, int sector) {
        // The source label prefers table, then adjusted, then network, as in base 47.60000
        // -122.33000 sector 1 network.
        t.mapMarker = !known ? "no base" : String.format(Locale.US, "base %.5f %.5f sector %d %s",
                t.baseLatitude, t.baseLongitude, sector, t.baseTable ? "table" : t.baseFixed ? "adjusted" : "network");
    }

    static void refreshMapView(CellTracker t) {
        // Without a known base, the map centres on the last GPS fix.
        double latitude = t.baseKnown ? t.baseLatitude : refLatitude;
        double longitude = t.baseKnown ? t.baseLongitude : refLongitude;
        showText(t, R.id.map, String.format(Locale.US, "centre %.5f %.5f, %s", latitude, longitude, t.mapMarker));
    }

    static String networkTypeName(int type) {
        // A negative type or one past the end of the array gives UNKNOWN rather than throwing.
        return type >= 0 && type < NETWORK_TYPES.length ? NETWORK_TYPES[type] : "UNKNOWN";
    }

    static String dataStateName(CellTracker t, int state) {
        // State names come from the data_states array, and an index outside it, such as 99, gives
        // UNKNOWN.
        String[] states = t.getResources().getStringArray(R.array.data_states);
        return state >= 0 && state < states.length ? states[state] : "UNKNOWN";
    }

    static void logDataState(CellTracker t, String text, int sound) {
        Log.i(logTag, text);
        showText(t, R.id.data, text);
        // A negative sound means the text is only logged and shown.
        if (sound >= 0) {
            playTone(t, sound);
        }
    }

    static void logCellRow(CellTracker t, CellLogType type) {
        // Columns are the time in ms, the row type, then the 25 values below in this fixed order,
        // which readers of the CSV depend on; doubles print in Java's default form, such as 47.6.
        StringBuilder row = new StringBuilder().append(System.currentTimeMillis()).append(',').append(type);
        for (Object value : new Object[] {t.networkType, t.dataState, t.netMcc, t.netMnc, t.gsmLac, t.gsmCid,
                t.cdmaSid, t.cdmaNid, t.cdmaBid, t.sectorIndex, t.baseLatitude, t.baseLongitude, t.gsmAsu, t.cdmaDbm,
                t.cdmaEcIo, t.evdoDbm, t.evdoSnr, t.lteSs, t.lteRsrp, t.lteRsrq, t.lteRssnr, t.lteCqi, t.lteTac,
                t.lteCellId, t.ltePci}) {
            row.append(',').append(value);
        }
        t.cellStream.println(row);
        // Flushed per row, so the file holds every row written so far.
        t.cellStream.flush();
    }
}
