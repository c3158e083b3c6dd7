/*
 * Copies each telephony callback's values into a shared CellTracker, then asks the tracker to
 * refresh its state, play tones, write log rows and recenter the map. Cell location updates decode
 * either a GSM cell id or a CDMA base station. For CDMA they take the base position from the
 * network, from a table lookup, or by adjusting it against a reference position, and they detect
 * sector turns. Signal strength and cell info updates fill in GSM, CDMA, EVDO and LTE readings,
 * using Method objects held on the tracker and private fields of CellSignalStrengthLte read
 * through reflection. Data connection updates store the network type and data state, which the
 * signal and data activity callbacks read later, so those results depend on which callback ran
 * before.
 */
package com.example.myandroid;

import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

// Callbacks for cell location, signal strength, cell info, and data state
final class CellStateListener extends PhoneStateListener {
    /**
     * Shared state that every callback reads and writes. It is set once by the constructor, and
     * the listener keeps nothing else of its own.
     */
    final CellTracker tracker;

    CellStateListener(CellTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Resets the raw coordinates and all three base flags before decoding, so a base position from
     * an earlier cell never carries over. The GSM branch never sets a position, so baseKnown stays
     * false for GSM. For CDMA exactly one of three sources can set it: the network position, the
     * table, or the reference adjustment. After the branch, the shared state update, tone,
     * map-buffer update, BASE log row and map refresh run for both GSM and CDMA.
     */
    @Override
    public final void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        if (cellLocation != null) {
            Log.v("onCellLocationChanged", "cellLocation " + cellLocation.toString());
            // cellTimeLocation gets the same instant as cellTimeNow, so the two stay equal after
            // this update.
            tracker.cellTimeNow = System.currentTimeMillis();
            tracker.cellTimeLocation = tracker.cellTimeNow;
            // Integer.MAX_VALUE means no raw position. The CDMA branch overwrites it, and the
            // check further down treats MAX_VALUE like 0 and goes to the table lookup.
            tracker.latRaw = Integer.MAX_VALUE;
            tracker.lonRaw = Integer.MAX_VALUE;
            tracker.baseKnown = false;
            tracker.baseFixed = false;
            tracker.baseTable = false;
            if (cellLocation instanceof GsmCellLocation) {
                Log.i("onCellLocationChanged", "instance of GsmCellLocation " + cellLocation.toString());
            }
            if (cellLocation instanceof CdmaCellLocation) {
                Log.i("onCellLocationChanged", "instance of CdmaCellLocation " + cellLocation.toString());
            }

            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) cellLocation;
                if (CellTracker.debugLog) {
                    Log.e("onCellLocationChanged", "gsmLocationString [LAC, CID, PSC]: " + gsm.toString());
                }

                tracker.gsmCidRaw = gsm.getCid();
                // lower 16 bits are the cell id, upper bits the RNC
                tracker.gsmCid = tracker.gsmCidRaw % 65536;
                // The unsigned shift keeps the RNC non-negative. For example, a CID of 0x00AB1234
                // gives gsmCid 0x1234 (4660) and gsmRnc 0xAB (171). For a CID of -1, % keeps the
                // sign, so gsmCid is -1, and >>> gives gsmRnc 65535.
                tracker.gsmRnc = tracker.gsmCidRaw >>> 16;
                tracker.gsmLac = gsm.getLac();
                tracker.gsmPsc = gsm.getPsc();

                // The trailing true separates this GSM call from the CDMA call further down, which
                // passes SID, NID and BID with false.
                CellTracker.recordCellLocation(tracker, tracker.netMcc, tracker.netMnc, tracker.gsmLac, tracker.gsmCid, true);

                // Network info is read again only when registeredMnc differs from lastReadMnc or
                // the LAC differs from the last read. Afterwards netMnc and the LAC are saved, so
                // later updates in the same area skip the read.
                if (tracker.registeredMnc != tracker.lastReadMnc || tracker.gsmLac != tracker.lastReadLac) {
                    tracker.readNetworkInfo();
                    tracker.lastReadMnc = tracker.netMnc;
                    tracker.lastReadLac = tracker.gsmLac;
                }
                if (tracker.gsmCid != tracker.lastGsmCid) {
                    tracker.lastGsmCid = tracker.gsmCid;
                }
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdma = (CdmaCellLocation) cellLocation;

                // SID, NID and BID identify the CDMA base station. They feed the table lookup,
                // sector computation and change detection below.
                tracker.cdmaBid = cdma.getBaseStationId();
                tracker.cdmaNid = cdma.getNetworkId();
                tracker.cdmaSid = cdma.getSystemId();

                // These are overwritten here with the network's reported coordinates, in quarter
                // arc-seconds.
                tracker.latRaw = cdma.getBaseStationLatitude();
                tracker.lonRaw = cdma.getBaseStationLongitude();

                // Each reflected TAC or CI method is called only when the tracker holds it. Any
                // exception is logged and swallowed, so the rest of the CDMA update still runs. A
                // failure on the TAC call skips the CI call, which keeps its previous value.
                try {
                    if (tracker.lteTacMethod != null) {
                        tracker.lteTac = (Integer) tracker.lteTacMethod.invoke(cdma);
                    }
                    if (tracker.lteCellIdMethod != null) {
                        tracker.lteCellId = (Integer) tracker.lteCellIdMethod.invoke(cdma);
                    }

                    if (tracker.lteTacMethod != null && tracker.lteCellIdMethod != null) {
                        Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.lteCellId);
                    }
                } catch (Exception  e) {
                    Log.e("onCellLocationChanged", "Exception " + e);
                }
                // The bounds are ±90° and ±180° in quarter arc-seconds, the unit CdmaCellLocation
                // reports: 90 × 3600 × 4 = 1296000 and 180 × 3600 × 4 = 2592000. A zero latitude
                // is no position and goes to the table lookup below.
                if (tracker.latRaw != 0 && tracker.latRaw >= -1296000 && tracker.latRaw <= 1296000
                        && tracker.lonRaw >= -2592000 && tracker.lonRaw <= 2592000) {
                    // A position inside the bounds is taken as reported. baseKnown is set, while
                    // baseFixed and baseTable stay false to mark a network-supplied position.
                    tracker.baseLatitude = CellTracker.rawToDegrees(tracker.latRaw);
                    tracker.baseLongitude = CellTracker.rawToDegrees(tracker.lonRaw);
                    tracker.baseKnown = true;
                    tracker.baseFixed = false;
                    tracker.baseTable = false;

                    if (CellTracker.debugLog) {
                        Log.w("onCellLocationChanged", "bsLatRaw " + tracker.latRaw + " bsLonRaw " + tracker.lonRaw);
                    }
                } else if (tracker.latRaw == 0 || tracker.latRaw == Integer.MAX_VALUE) {
                    // no usable position from the network, look it up in the base station table
                    if (tracker.mmapResult != 0) {
                        // The lookup runs only when mmapResult is nonzero. It returns the latitude
                        // and longitude as Doubles, and a zero in either one counts as no entry,
                        // so baseKnown stays false from the reset. If mmapResult is 0, no position
                        // is set.
                        Pair pairPosition = tracker.baseStationLookup.lookup(tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid);

                        tracker.baseLatitude = (Double) pairPosition.first;
                        tracker.baseLongitude = (Double) pairPosition.second;
                        if (tracker.baseLatitude != 0 && tracker.baseLongitude != 0) {
                            tracker.baseKnown = true;
                            tracker.baseTable = true;
                            tracker.baseFixed = false;

                            if (CellTracker.debugLog) {
                                Log.w("onCellLocationChanged", " bsLatTable " + tracker.baseLatitude + " bsLonTable " + tracker.baseLongitude);
                            }
                        }
                    }
                } else if (CellTracker.refLatitude != 0 && CellTracker.refLongitude != 0){
                    // out-of-range position, adjust it against the reference position
                    // Both raw coordinates and the reference position are passed in. Both
                    // adjusted coordinates come back as Integer in the pair. baseFixed marks
                    // positions obtained this way.
                    Pair pairAdjust = CellTracker.adjustBaseStation(tracker.latRaw, tracker.lonRaw, CellTracker.refLatitude, CellTracker.refLongitude);
                    // Reached only when latRaw is nonzero, not MAX_VALUE and out of range, for
                    // example latRaw 1300000, which exceeds 1296000. It also needs a nonzero
                    // reference latitude and longitude. Without them none of the three branches
                    // runs, and baseKnown stays false.
                    int bsLatAdjusted = (Integer) pairAdjust.first;
                    int bsLonAdjusted = (Integer) pairAdjust.second;

                    if (CellTracker.debugLog) {
                        Log.w("onCellLocationChanged", " bsLatAdjusted " + bsLatAdjusted + " bsLonAdjusted " + bsLonAdjusted);
                    }

                    // The adjusted raw values go through the same rawToDegrees conversion as an
                    // in-range network position.
                    tracker.baseLatitude = CellTracker.rawToDegrees(bsLatAdjusted);
                    tracker.baseLongitude = CellTracker.rawToDegrees(bsLonAdjusted);
                    tracker.baseKnown = true;
                    tracker.baseFixed = true;
                    tracker.baseTable = false;

                    if (CellTracker.debugLog) {
                        Log.w("onCellLocationChanged", " bsLatitude " + tracker.baseLatitude + " bsLongitude " + tracker.baseLongitude);
                    }
                }
                if (CellTracker.debugLog) {
                    Log.w("onCellLocationChanged", "bBase...Flag: " + tracker.baseKnown + " bBase...Fixed: " + tracker.baseFixed + " bBase...Oracle: " + tracker.baseTable);
                }
                // The sector comes from the BID. It is computed before the turn check so it can be
                // compared with lastSector.
                tracker.sectorIndex = CellTracker.computeSector(tracker, tracker.cdmaBid);
                // lastCdmaSid, lastCdmaNid, lastCdmaBid and lastSector still hold the previous
                // SID, NID, BID and sector here. They are overwritten further down, so this
                // comparison must stay ahead of those updates.
                if (tracker.cdmaSid == tracker.lastCdmaSid && tracker.cdmaNid == tracker.lastCdmaNid) {
                    // Turns are tracked only within the same SID and NID and only when the BID
                    // changed.
                    if (tracker.cdmaBid != tracker.lastCdmaBid) {
                        // The mask covers the one hex digit of the BID picked by cidDigits, and
                        // bBidEqual is true when the two BIDs differ only in that digit. With
                        // cidDigits 4 the mask is 0xf, so 0x1231 against 0x1234 gives XOR 0x0005,
                        // ~0xf & 0x5 == 0, and bBidEqual is true. With cidDigits 3 the mask is
                        // 0xf0.
                        int maskBidFull = 0xf << ((4 - tracker.cidDigits) * 4);
                        boolean bBidEqual = (~maskBidFull & (tracker.cdmaBid ^ tracker.lastCdmaBid)) == 0;
                        if (bBidEqual) {
                            // lastSector holds the sector from the previous CDMA update. A step
                            // of only -1, 0 or +1 turns nothing; a change from sector 1 to 4 gives
                            // 3 and calls turnRight.
                            tracker.turnIndex = tracker.sectorIndex - tracker.lastSector;
                            if (tracker.turnIndex < -1) {
                                CellTracker.turnLeft(tracker);
                            } else if (tracker.turnIndex > 1) {
                                CellTracker.turnRight(tracker);
                            }
                        } else {
                            // The BIDs differ outside the sector digit, so this is another base
                            // station, not a turn.
                            tracker.turnIndex = 0;
                        }
                    }
                } else {
                    // A new SID or NID clears turnIndex even when the BID is the same.
                    tracker.turnIndex = 0;
                }

                // Every CDMA update is recorded, after the turn check and before the last-value
                // fields are updated.
                CellTracker.recordCellLocation(tracker, tracker.netMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);

                // Network info is read again only when the SID or NID differs from the values
                // saved at the last read.
                if ((tracker.cdmaSid != tracker.lastCdmaSid) || (tracker.cdmaNid != tracker.lastCdmaNid)) {
                    tracker.readNetworkInfo();

                    tracker.lastCdmaSid = tracker.cdmaSid;
                    tracker.lastCdmaNid = tracker.cdmaNid;
                }

                // keep track of changes in BID
                if (tracker.cdmaBid != tracker.lastCdmaBid) {
                    // The BID and sector saved here become the previous values for the turn check
                    // on the next CDMA update.
                    tracker.lastCdmaBid = tracker.cdmaBid;
                }

                if (tracker.sectorIndex != tracker.lastSector) {
                    tracker.lastSector = tracker.sectorIndex;
                }

            } else {
                // For an unknown CellLocation subclass the method returns here. The timestamps and
                // reset flags above stay, but no state update, tone, log row or map refresh
                // happens.
                Log.e("onCellLocationChanged", "ERROR not GSM or CDMA class " + cellLocation.getClass());
                return;
            }
            // true marks a location update, while the signal callback passes false.
            CellTracker.updateCellState(tracker, true);
            if (tracker.baseKnown) {
                // Tone 2 plays only when some source produced a base position during this update.
                CellTracker.playTone(tracker, 2);
            }
            // Computed from cdmaBid for both branches, so after a GSM update it uses whatever BID
            // the last CDMA update left.
            tracker.sectorIndex = CellTracker.computeSector(tracker, tracker.cdmaBid);

            CellTracker.updateMmapBase(tracker, tracker.baseKnown, tracker.sectorIndex);

            if (CellTracker.cellLogging) {
                if (tracker.cellStream != null) {
                    // A BASE row is written only when cell logging is on and the stream is open.
                    CellTracker.logCellRow(tracker, CellLogType.BASE);
                }
            }

            if (tracker.autoCenter) {
                CellTracker.refreshMapView(tracker);
            }
        } else {
            Log.e("onCellLocationChanged", "null cellLocation");
        }
    }

    /**
     * Timestamps are updated before the null check, so even a null update advances cellTimeSignal.
     */
    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        tracker.cellTimeNow = System.currentTimeMillis();
        tracker.cellTimeSignal = tracker.cellTimeNow;

        if (signalStrength != null) {
            Log.v("onSignalStrengthsChanged", "signalStrengths " + signalStrength.toString());

            // A difference between the signal's GSM flag and the phone's flag is only logged.
            tracker.signalIsGsm = signalStrength.isGsm();
            if (tracker.signalIsGsm != tracker.isGsm) {
                if (CellTracker.debugLog) {
                    Log.i("onSignalStrengthsChanged", "bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " + tracker.isGsm);
                }
            }

            if (CellTracker.debugLog) {
                Log.w("onSignalStrengthsChanged", signalStrength.toString());
            }

            // These values are stored as the platform reports them, with no conversion or sentinel
            // mapping.
            tracker.gsmAsu = signalStrength.getGsmSignalStrength();
            tracker.gsmBer = signalStrength.getGsmBitErrorRate();
            tracker.cdmaDbm = signalStrength.getCdmaDbm();
            tracker.cdmaEcIo = signalStrength.getCdmaEcio();
            tracker.evdoDbm = signalStrength.getEvdoDbm();
            tracker.evdoSnr = signalStrength.getEvdoSnr();
            tracker.evdoEcio = signalStrength.getEvdoEcio();

            // LTE values from SignalStrength through reflection:
            // RSRP (Reference Signal Received Power)
            // RSRQ (Reference Signal Received Quality)
            // RSSNR (Reference Signal Signal to Noise Ratio)
            // CQI (Channel Quality Indicator)
            try {
                // All five reads share one try. An exception on one read skips the reads after it,
                // so those fields keep values from an earlier update, possibly from
                // onCellInfoChanged, which writes the same fields.
                if (tracker.lteSignalMethod != null) {
                    tracker.lteSs = (Integer) tracker.lteSignalMethod.invoke(signalStrength);
                }
                if (tracker.lteRsrpMethod != null) {
                    tracker.lteRsrp = (Integer) tracker.lteRsrpMethod.invoke(signalStrength);
                }
                if (tracker.lteRsrqMethod != null) {
                    tracker.lteRsrq = (Integer) tracker.lteRsrqMethod.invoke(signalStrength);
                }
                if (tracker.lteRssnrMethod != null) {
                    tracker.lteRssnr = (Integer) tracker.lteRssnrMethod.invoke(signalStrength);
                }
                if (tracker.lteCqiMethod != null) {
                    tracker.lteCqi = (Integer) tracker.lteCqiMethod.invoke(signalStrength);
                }
                if (CellTracker.debugLog) {
                    Log.w("extractSignalStrengthLte", "SS: " + tracker.lteSs + " RSRP: " +
                            tracker.lteRsrp + " RSRQ: " + tracker.lteRsrq + " RSSNR: " + tracker.lteRssnr + " CQI: " + tracker.lteCqi);
                }
            } catch (SecurityException e) {
                Log.e("extractSignalStrengthLte", "SecurityException " + e);
            } catch (InvocationTargetException e) {
                Log.e("extractSignalStrengthLte", "InvocationTargetException " + e);
            } catch (IllegalAccessException e) {
                Log.e("extractSignalStrengthLte", "IllegalAccessException " + e);
            } catch (IllegalArgumentException e) {
                Log.e("extractSignalStrengthLte", "IllegalArgumentException " + e);
            } catch (Exception e) {
                Log.e("extractSignalStrengthLte", "Exception " + e);
            }

            // networkType is the value last stored by onDataConnectionStateChanged, so before that
            // callback runs, this uses the tracker's initial networkType. The mismatch log prints
            // the previous hasLte before it is overwritten.
            final boolean isLte = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
            if (isLte != tracker.hasLte) {
                Log.e("onSignalStrengthsChanged", "bIsLte " + tracker.hasLte + " (NetworkType)");
            }
            tracker.hasLte = isLte;
            // The LTE type is updated first, then the network state, then the shared cell state,
            // and a log row is written after all of them.
            CellTracker.updateLteType(tracker);

            CellTracker.updateNetworkState(tracker);

            CellTracker.updateCellState(tracker, false);

            if (CellTracker.cellLogging) {
                if (tracker.cellStream != null) {
                    // An SSI row is written only when cell logging is on and the stream is open.
                    CellTracker.logCellRow(tracker, CellLogType.SSI);
                }
            }

            // Tone 3 plays on every signal update while on LTE. Tone 1 plays once, on the first
            // update after leaving LTE, because hadLte holds the previous hasLte.
            if (tracker.hasLte) {
                CellTracker.playTone(tracker, 3);
            } else if (tracker.hadLte) {
                CellTracker.playTone(tracker, 1);
            }
            tracker.hadLte = tracker.hasLte;

            if (tracker.autoCenter) {
                CellTracker.refreshMapView(tracker);
            }
        } else {
            Log.e("onSignalStrengthsChanged", "signalStrenghts null");
        }
        return;
    }

    /**
     * Every non-null entry is processed even when the list size is not 1. Each CellInfoLte writes
     * the same tracker fields, so with several LTE entries the last one wins. Entries of other
     * types are only logged.
     */
    @Override
    public final void onCellInfoChanged(List<CellInfo> cellInfos)
    {
        if (cellInfos != null) {
            Log.v("onCellInfoChanged", cellInfos.toString());

            int size = cellInfos.size();
            if (size != 1) {
                Log.e("onCellInfoChanged", "size " + size);
            }

            for (CellInfo cellInfo : cellInfos)
            {
                if (cellInfo != null) {
                    cellInfo.getTimeStamp();
                    if (tracker.timeStampTypeMethod != null && tracker.timeStampToStringMethod != null) {
                        try {
                            int timeStampTypeInt = (Integer) tracker.timeStampTypeMethod.invoke(cellInfo);
                            tracker.timeStampToStringMethod.invoke(cellInfo, timeStampTypeInt);
                        } catch (SecurityException e) {
                            Log.e("getTimeStampType", "SecurityException " + e);
                        } catch (InvocationTargetException e) {
                            Log.e("getTimeStampType", "InvocationTargetException " + e);
                        } catch (IllegalAccessException e) {
                            Log.e("getTimeStampType", "IllegalAccessException " + e);
                        } catch (IllegalArgumentException e) {
                            Log.e("getTimeStampType", "IllegalArgumentException " + e);
                        } catch (Exception e) {
                            Log.e("getTimeStampType", "Exception " + e);
                        }
                    }

                    if (cellInfo instanceof CellInfoLte)
                    {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;

                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        // The identity values are read from the public getters.
                        int mccInt = cellIdentityLte.getMcc();
                        int mncInt = cellIdentityLte.getMnc();
                        int tacInt = cellIdentityLte.getTac();
                        int ciInt = cellIdentityLte.getCi();
                        int pciInt = cellIdentityLte.getPci();

                        // Integer.MAX_VALUE is the platform's value for unavailable. Mapping it to
                        // -1 gives one sentinel for the checks below.
                        if (mccInt == Integer.MAX_VALUE) mccInt = -1;
                        if (mncInt == Integer.MAX_VALUE) mncInt = -1;
                        if (tacInt == Integer.MAX_VALUE) tacInt = -1;
                        if (ciInt == Integer.MAX_VALUE) ciInt = -1;
                        if (pciInt == Integer.MAX_VALUE) pciInt = -1;

                        // PCI is left out of this check, so a missing PCI alone does not mark the
                        // entry BAD.
                        if (mccInt == -1 || mncInt == -1 || tacInt == -1 || ciInt == -1) {
                            Log.e("CellInfoLte BAD", "mMCC " + mccInt + " mMNC " + mncInt + " mTAC " + tacInt + " mCI " + ciInt + " mPCI " + pciInt);
                        } else {
                            Log.w("CellInfoLte", "mMCC " + mccInt + " mMNC " + mncInt + " mTAC " + tacInt + " mCI " + ciInt + " mPCI " + pciInt);
                        }

                        // Only available values are stored, so a missing field keeps the tracker's
                        // previous value instead of being cleared to -1.
                        if (mccInt != -1) tracker.registeredMcc = mccInt;
                        if (mncInt != -1) tracker.registeredMnc = mncInt;
                        if (tacInt != -1) tracker.lteTac = tacInt;
                        if (ciInt != -1) tracker.lteCellId = ciInt;
                        if (pciInt != -1) tracker.ltePci = pciInt;

                        // Runs after the identity fields are stored so it sees this entry's
                        // values.
                        CellTracker.updateCellIdentity(tracker);

                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();

                        if (CellTracker.debugLog) {
                            Log.w("onCellInfoChanged", cellSignalStrengthLte.toString());
                        }

                        // The public getter's MAX_VALUE is mapped to -1 right away.
                        tracker.lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance();
                        if (tracker.lteTimingAdvance == Integer.MAX_VALUE) tracker.lteTimingAdvance = -1;

                        try {
                            // The private fields are looked up by name. If any lookup or read
                            // throws, the catch logs it and the reads after it are skipped, so
                            // those fields keep their previous values, which may come from
                            // onSignalStrengthsChanged.
                            Field fieldSS = cellSignalStrengthLte.getClass().getDeclaredField("mSignalStrength");
                            fieldSS.setAccessible(true);
                            tracker.lteSs = (Integer) fieldSS.get(cellSignalStrengthLte);

                            Field fieldRsrp = cellSignalStrengthLte.getClass().getDeclaredField("mRsrp");
                            fieldRsrp.setAccessible(true);
                            tracker.lteRsrp = (Integer) fieldRsrp.get(cellSignalStrengthLte);

                            Field fieldRsrq = cellSignalStrengthLte.getClass().getDeclaredField("mRsrq");
                            fieldRsrq.setAccessible(true);
                            tracker.lteRsrq = (Integer) fieldRsrq.get(cellSignalStrengthLte);

                            Field fieldRssnr = cellSignalStrengthLte.getClass().getDeclaredField("mRssnr");
                            fieldRssnr.setAccessible(true);
                            tracker.lteRssnr = (Integer) fieldRssnr.get(cellSignalStrengthLte);

                            Field fieldCqi = cellSignalStrengthLte.getClass().getDeclaredField("mCqi");
                            fieldCqi.setAccessible(true);
                            tracker.lteCqi = (Integer) fieldCqi.get(cellSignalStrengthLte);

                            // Timing Advance
                            Field fieldTA = cellSignalStrengthLte.getClass().getDeclaredField("mTimingAdvance");
                            fieldTA.setAccessible(true);
                            // This timing advance goes to lteTimingAdvanceField, separate from the
                            // lteTimingAdvance value read through the public getter above.
                            tracker.lteTimingAdvanceField = (Integer) fieldTA.get(cellSignalStrengthLte);
                        } catch (Exception e) {
                            Log.e(CellTracker.logTag, "Reflection " + e);
                        }

                        // Integer.MAX_VALUE marks an unavailable value
                        if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;
                        if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                        if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                        if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                        if (tracker.lteCqi == Integer.MAX_VALUE) tracker.lteCqi = -1;
                        // CQI and TA are logged only when a value is available.
                        if (tracker.lteCqi != -1) {
                            Log.e("onCellInfoChanged", "CQI: " + tracker.lteCqi);
                        }

                        if (tracker.lteTimingAdvanceField == Integer.MAX_VALUE) tracker.lteTimingAdvanceField = -1;
                        if (tracker.lteTimingAdvanceField != -1) {
                            Log.e("onCellInfoChanged", "TA: " + tracker.lteTimingAdvanceField);
                        }

                        // Runs after the sentinel mapping so it sees -1 rather than MAX_VALUE.
                        CellTracker.updateLteSignal(tracker);

                        if (CellTracker.cellLogging) {
                            if (tracker.cellStream != null) {
                                // A CELLINFO row is written only when cell logging is on and the
                                // stream is open.
                                CellTracker.logCellRow(tracker, CellLogType.CELLINFO);
                            }
                        }
                    } else
                    {
                        Log.e("onCellInfoChanged", "CellInfo is class " + cellInfo.getClass());
                    }
                }
            }
        } else {
            Log.e("onCellInfoChanged", "Null cellInfos");
        }

        return;
    }

    /**
     * Only logs, and only when debugLog is on: at info level if the last data state was connected,
     * otherwise at warn level. Direction values not listed in the switch do nothing.
     */
    @Override
    public final void onDataActivity(int direction) {
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE: {
                String s = "DATA_ACTIVITY_NONE " + tracker.dataState;
                // dataState holds the last state from onDataConnectionStateChanged.
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
                {
                    if (CellTracker.debugLog) {
                        Log.i("onDataActivity", s);
                    }
                } else {
                    if (CellTracker.debugLog) {
                        Log.w("onDataActivity", s);
                    }
                }
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_IN: {
                String s = "DATA_ACTIVITY_IN " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
                {
                    if (CellTracker.debugLog) {
                        Log.i("onDataActivity", s);
                    }
                } else {
                    if (CellTracker.debugLog) {
                        Log.w("onDataActivity", s);
                    }
                }
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_OUT:
            {
                String s = "DATA_ACTIVITY_OUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
                {
                    if (CellTracker.debugLog) {
                        Log.i("onDataActivity", s);
                    }
                } else {
                    if (CellTracker.debugLog) {
                        Log.w("onDataActivity", s);
                    }
                }
            }
            break;

            case TelephonyManager.DATA_ACTIVITY_INOUT:
                String s = "DATA_ACTIVITY_INOUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED)
                {
                    if (CellTracker.debugLog) {
                        Log.i("onDataActivity", s);
                    }
                } else {
                    if (CellTracker.debugLog) {
                        Log.w("onDataActivity", s);
                    }
                }
                break;
        }
    }

    /**
     * Stores the network type and data state, which the signal and data activity callbacks read
     * later. It then picks a tone code for logDataState, clears LTE readings when off LTE, logs a
     * row, refreshes the map and updates the shared state.
     */
    @Override
    public final void onDataConnectionStateChanged(final int state, final int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        tracker.cellTimeNow = System.currentTimeMillis();
        tracker.cellTimeData = tracker.cellTimeNow;
        tracker.networkType = networkType;
        tracker.dataState = state;
        String str = "DATA " + CellTracker.networkTypeName(networkType) + " " + CellTracker.dataStateName(tracker, state);
        // soundOnInt stays -1 when sound is off. Inside this block soundOn is true, so it starts
        // at 0 and keeps 0 for other states and network types.
        int soundOnInt = -1;
        if (CellTracker.soundOn) {
            soundOnInt = !CellTracker.soundOn ? -1 : 0;
            if (state == TelephonyManager.DATA_CONNECTED)
            {
                // Other network types keep 0.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        soundOnInt = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        soundOnInt = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        soundOnInt = 91;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        soundOnInt = 90;
                        break;
                    default:
                        break;
                }
            }
            else if (state == TelephonyManager.DATA_DISCONNECTED)
            {
                // A disconnect on one of the same four network types picks a different code from
                // the connected case.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        soundOnInt = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        soundOnInt = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        soundOnInt = 86;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        soundOnInt = 94;
                        break;
                    default:
                        break;
                }
            }
        }
        // Called on every update. The string combines the network type name and the data state
        // name.
        CellTracker.logDataState(tracker, str, soundOnInt);
        if (CellTracker.debugLog) {
            Log.w("onDataConnectionState", str);
        }

        // Leaving LTE clears the LTE signal values to -1. Entering LTE sets hasLte, which this
        // method never clears; onSignalStrengthsChanged recomputes it from networkType.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE)
        {
            // reset lte values
            tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;
        } else {
            tracker.hasLte = true;
        }

        if (CellTracker.cellLogging) {
            if (tracker.cellStream != null) {
                // A DATA row is written only when cell logging is on and the stream is open, after
                // the LTE values are reset.
                CellTracker.logCellRow(tracker, CellLogType.DATA);
            }
        }

        if (tracker.autoCenter) {
            CellTracker.refreshMapView(tracker);
        }

        // The network state, cell identity and LTE signal updates run after networkType, dataState
        // and the LTE values are stored.
        CellTracker.updateNetworkState(tracker);

        CellTracker.updateCellIdentity(tracker);

        CellTracker.updateLteSignal(tracker);
    }
}
