/*
 * Plays a text radio script against CellTracker under Robolectric and prints the results. run
 * reads the script, writes its table lines into basestations.dat, starts the activity, then hands
 * every line to play in order. It then prints each view with whether it is shown, every tone with
 * its duration, and the whole cells.csv. play turns one line into a shadow telephony or location
 * change, or a direct listener call, and CellTrackerTest reuses both writeTable and play.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.SignalStrengthBuilder;

// The start: runs CellTracker under Robolectric, whose shadows stand in for the radio and GPS, and
// plays a radio script (stubs/radio.txt, or the file -Dradio names), one event a line.
@RunWith(RobolectricTestRunner.class)
public class RunCellTracker {
    /**
     * The order in which the screen dump prints the views.
     */
    static final int[] VIEWS = {R.id.network, R.id.cell, R.id.signal, R.id.identity, R.id.lte, R.id.map, R.id.data};

    @Test
    public void run() throws Exception {
        // -Dradio overrides the default path; a relative path resolves against the working
        // directory.
        List<String> script = Files.readAllLines(new File(System.getProperty("radio", "stubs/radio.txt")).toPath());
        // Sends log output to stdout next to the echoed script lines.
        ShadowLog.stream = System.out;
        // Written before the activity is built, since onCreate maps the table only once.
        writeTable(script);
        CellTracker tracker = Robolectric.buildActivity(CellTracker.class).setup().get();
        for (String line : script) {
            System.out.println("> " + line);
            // Table lines reach play too, which ignores them.
            play(tracker, line);
        }
        System.out.println("== screen");
        for (int id : VIEWS) {
            TextView view = tracker.findViewById(id);
            // isShown is false for views set to GONE, such as the LTE views while off LTE.
            System.out.println(tracker.getResources().getResourceEntryName(id) + (view.isShown() ? ": " : " (hidden): ") + view.getText());
        }
        System.out.println("== tones");
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            System.out.println(tone.type() + " " + tone.duration().toMillis() + " ms");
        }
        File log = new File(tracker.getExternalFilesDir(null), "cells.csv");
        System.out.println("== " + log);
        System.out.print(new String(Files.readAllBytes(log.toPath())));
    }

    // Writes the script's table lines into basestations.dat, before the app starts
    static void writeTable(List<String> script) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Truncates any earlier table, so a script with no table lines leaves an empty file.
        try (DataOutputStream table = new DataOutputStream(new FileOutputStream(new File(dir, "basestations.dat")))) {
            for (String line : script) {
                String[] w = line.trim().split("\\s+");
                if (w[0].equals("table")) {
                    for (int i = 1; i <= 5; i++) {
                        // DataOutputStream writes ints big-endian, the byte order lookup reads;
                        // each table line gives sid, nid, bid, latitude and longitude.
                        table.writeInt(Integer.parseInt(w[i]));
                    }
                }
            }
        }
    }

    static void play(CellTracker tracker, String line) {
        ShadowTelephonyManager radio = shadowOf(tracker.telephonyManager);
        // Words are split on runs of whitespace, and the first word names the event.
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "operator":
                radio.setNetworkOperator(w[1]);
                // Changing the operator and phone type sends no event; the tests expect the new
                // operator to be shown once the next cell location arrives.
                radio.setPhoneType(w[2].equals("gsm") ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_CDMA);
                break;
            case "gps":
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(w[1]));
                location.setLongitude(Double.parseDouble(w[2]));
                shadowOf(tracker.locationManager).simulateLocation(location);
                // Idling the main looper delivers the fix to onLocationChanged before the next
                // line is played.
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "gsm":
                GsmCellLocation gsm = new GsmCellLocation();
                gsm.setLacAndCid(i(w[1]), i(w[2]));
                radio.setCellLocation(gsm);
                break;
            case "cdma":
                CdmaCellLocation cdma = new CdmaCellLocation();
                // setCellLocationData takes BID, latitude, longitude, SID and NID, so a line reads
                // cdma bid lat lon sid nid.
                cdma.setCellLocationData(i(w[1]), i(w[2]), i(w[3]), i(w[4]), i(w[5]));
                radio.setCellLocation(cdma);
                break;
            case "signal":
                // Any kind other than gsm or cdma builds an LTE strength; the CDMA constructor
                // takes dBm, Ec/Io, EVDO dBm, EVDO Ec/Io and EVDO SNR in that order.
                CellSignalStrength strength = w[1].equals("gsm")
                        ? CellSignalStrengthGsmBuilder.newBuilder().setRssi(i(w[2])).setBer(i(w[3])).build()
                        : w[1].equals("cdma") ? new CellSignalStrengthCdma(i(w[2]), i(w[3]), i(w[4]), i(w[5]), i(w[6]))
                        : CellSignalStrengthLteBuilder.newBuilder().setRssi(i(w[2])).setRsrp(i(w[3])).setRsrq(i(w[4]))
                                .setRssnr(i(w[5])).setCqi(i(w[6])).build();
                radio.setSignalStrength(SignalStrengthBuilder.newBuilder()
                        .setCellSignalStrengths(Collections.singletonList(strength)).build());
                break;
            case "lte":
                // Line format: lte mcc mnc tac ci pci rssi rsrp rsrq rssnr cqi ta.
                radio.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(w[1]).setMnc(w[2])
                                .setTac(i(w[3])).setCi(i(w[4])).setPci(i(w[5])).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(i(w[6]))
                                .setRsrp(i(w[7])).setRsrq(i(w[8])).setRssnr(i(w[9])).setCqi(i(w[10]))
                                .setTimingAdvance(i(w[11])).build())
                        .build()));
                break;
            case "data":
                // data and activity call the registered listener directly, with the state and
                // network type, or with the activity direction.
                radio.getListener().onDataConnectionStateChanged(i(w[1]), i(w[2]));
                break;
            case "activity":
                radio.getListener().onDataActivity(i(w[1]));
                break;
            // Unknown words, blank lines and table lines fall through here and change nothing.
            default:
                break;
        }
    }

    static int i(String word) {
        // A non-numeric word throws NumberFormatException, which ends the run.
        return Integer.parseInt(word);
    }
}
