/*
 * Gathers serving and neighbouring cell-tower records from TelephonyManager into a deduplicated
 * JSONArray and tells a callback when the result is ready. requestCells is the entry point. It
 * resets the operator fields (MCC, MNC, radio label, access type, operator name), then on SDK
 * levels above 17 reads getAllCellInfo and turns each LTE, GSM, CDMA or WCDMA entry into a record
 * through buildCellJsonForType and buildCellJson. When no such list is available, it registers a
 * CellStateListener instead. That listener's first signal update stores the strength, runs
 * collectFromCellLocation on the legacy CellLocation and neighbour list, and unregisters. The
 * direct path always ends in mergeCells and notifyListener; the listener path reaches them only
 * when a CellLocation is found.
 */
package cn.jiguang.collect.device.cell;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.storage.CoreInfo;
import cn.jiguang.device.ContextInfo;
import cn.jiguang.log.Logger;

/**
 * Per-request state lives in instance fields. requestCells writes the operator fields that every
 * later buildCellJson call copies, so records built afterwards by the listener reuse the values
 * from the latest requestCells.
 */
public final class CellInfoCollector {
    /**
     * Filled once by the static initializer with 31 entries. Every stringTable index below refers
     * to this array: the first Logger argument, the messages, the system-service name and the JSON
     * keys.
     */
    private static final String[] stringTable;
    /**
     * -1 means no MCC was parsed. requestCells resets it before each attempt and overwrites it
     * only when the operator string is longer than three characters.
     */
    private int mcc = -1;
    private int mnc = -1;
    private String networkType = "";
    private String accessType = "";
    private String operatorName = "";
    /**
     * Stays null if getSystemService throws in the constructor. Read by the static
     * collectFromCellLocation through its collector argument.
     */
    TelephonyManager telephonyManager = null;
    private Context context = null;
    /**
     * Written by CellStateListener from getGsmSignalStrength. It becomes the signal value of the
     * serving-cell record in collectFromCellLocation and stays 0 until the first callback.
     */
    int signalStrength = 0;
    /**
     * Set only by startListening; stopListening unregisters whatever is stored here.
     */
    private CellStateListener phoneListener = null;
    private CellUpdateCallback listener = null;
    private CellFallbackCallback fallbackListener = null;
    /**
     * Null until the first completed mergeCells. Each merge replaces it as a whole rather than
     * appending to it.
     */
    private JSONArray cellArray = null;

    /**
     * A failure to obtain the service is only logged. requestCells then catches the resulting
     * exception, finds no cell location and notifies at once.
     */
    public CellInfoCollector(Context context) {
        this.context = context;
        try {
            this.telephonyManager = (TelephonyManager) context.getSystemService(stringTable[2]);
        } catch (Exception e) {
            Logger.debug(stringTable[1], stringTable[0], e);
        }
    }

    /**
     * Takes everything after the first three characters as the MNC: "46000" gives 0 and "310260"
     * gives 260. Strings longer than six characters return -1, and a tail that isn't a number
     * throws inside the try and also returns -1.
     */
    private static int parseMnc(String networkOperator) {
        try {
            if (networkOperator.length() <= 6) {
                return Integer.parseInt(networkOperator.substring(3));
            }
            return -1;
        } catch (Exception e) {
            Logger.info(stringTable[1], stringTable[19], e);
            return -1;
        }
    }

    /**
     * Combines the per-cell values passed in with the operator fields last set by requestCells and
     * a CoreInfo timestamp, under keys from stringTable. A JSONException part-way leaves a partly
     * filled object, which is still returned, so the result is never null.
     */
    final JSONObject buildCellJson(int signal, int cellId, int areaCode) {
        JSONObject cell = new JSONObject();
        try {
            cell.put(stringTable[29], this.mnc);
            cell.put(stringTable[23], cellId);
            cell.put(stringTable[22], this.networkType);
            cell.put(stringTable[21], signal);
            cell.put(stringTable[26], this.mcc);
            cell.put(stringTable[25], this.operatorName);
            cell.put(stringTable[20], areaCode);
            cell.put(stringTable[27], this.accessType);
            long timestamp = CoreInfo.getTimestamp();
            Logger.debug(stringTable[1], stringTable[28] + timestamp);
            cell.put(stringTable[24], timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cell;
    }

    /**
     * Applies an id limit per radio type. Types 0 (LTE) and 3 (WCDMA) accept ids below 268435455;
     * types 1 (GSM) and 2 (CDMA) accept ids below 65535. Any other type, or an id at or above its
     * limit, returns null and the caller skips it. Example: cid 70000 gives null as type 1 but is
     * kept as type 0.
     */
    private JSONObject buildCellJsonForType(int signal, int cellId, int areaCode, int cellType) {
        if (cellId < 268435455 && (cellType == 0 || cellType == 3)) {
            return buildCellJson(signal, cellId, areaCode);
        }
        if (cellId < 65535 && (cellType == 1 || cellType == 2)) {
            return buildCellJson(signal, cellId, areaCode);
        }
        return null;
    }

    // Collects the serving cell and its neighbours from the legacy cell location API
    static void collectFromCellLocation(CellInfoCollector collector, JSONArray cells) {
        // If getCellLocation fails or returns null, nothing is added, merged or notified on this
        // path.
        CellLocation cellLocation = null;
        try {
            cellLocation = collector.telephonyManager.getCellLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cellLocation != null) {
            try {
                if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    // The serving GSM cell takes the strength last stored by the listener, and its
                    // cid and lac go straight to buildCellJson without the per-type id limits.
                    cells.put(collector.buildCellJson(collector.signalStrength, gsmCellLocation.getCid(), gsmCellLocation.getLac()));
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    // For CDMA the base station id is used as the cell id and the network id as
                    // the area code.
                    cells.put(collector.buildCellJson(collector.signalStrength, cdmaCellLocation.getBaseStationId(), cdmaCellLocation.getNetworkId()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called outside the try above, so an exception here propagates to the caller, the
            // listener callback.
            List<NeighboringCellInfo> neighbours = collector.telephonyManager.getNeighboringCellInfo();
            if (neighbours != null) {
                for (NeighboringCellInfo neighbour : neighbours) {
                    int rssi = neighbour.getRssi();
                    int cid = neighbour.getCid();
                    int lac = neighbour.getLac();
                    if (cid < 65535) {
                        // Converts the neighbour's GSM ASU value to dBm as 2 * rssi - 113, so rssi
                        // 20 gives -73. Only cids below 65535 are kept.
                        cells.put(collector.buildCellJson((rssi * 2) - 113, cid, lac));
                    }
                }
            }
            // Reached only when a CellLocation was obtained.
            collector.mergeCells(cells);
            collector.notifyListener();
        }
    }

    /**
     * Skips a record when its serialized text already appears in the serialized array built so
     * far, so records equal in every field, timestamp included, collapse into one. cellArray is
     * replaced only after the whole input is read; a bad element returns early and keeps the
     * previous cellArray.
     */
    private void mergeCells(JSONArray cells) {
        if (cells != null) {
            JSONArray merged = new JSONArray();
            for (int i = 0; i < cells.length(); i++) {
                try {
                    JSONObject cell = cells.getJSONObject(i);
                    if (!merged.toString().contains(cell.toString())) {
                        merged.put(cell);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            this.cellArray = merged;
        }
    }

    /**
     * Calls at most one callback: the one from setListener if present, otherwise the one given to
     * requestCells. With neither set, the call is only logged.
     */
    final void notifyListener() {
        Logger.debug(stringTable[1], stringTable[30]);
        if (this.listener != null) {
            this.listener.onCellInfoReady();
        } else if (this.fallbackListener != null) {
            this.fallbackListener.onCellInfoCollected();
        }
    }

    /**
     * Registers for signal-strength updates so CellStateListener can collect once a reading
     * arrives. If registering throws, for example with a null telephonyManager, callers are
     * notified straight away with whatever cellArray already holds.
     */
    private void startListening() {
        try {
            this.phoneListener = new CellStateListener(this);
            this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            Logger.warn(stringTable[1], stringTable[18] + e.getMessage());
            notifyListener();
        }
    }

    /**
     * Null before any merge. Returns the stored array object itself.
     */
    public final JSONArray getCells() {
        return this.cellArray;
    }

    /**
     * notifyListener reads this field at call time, so it must be set before collection finishes
     * for its callback to be used.
     */
    public final void setListener(CellUpdateCallback listener) {
        this.listener = listener;
    }

    public final void requestCells(CellFallbackCallback fallbackListener) {
        this.fallbackListener = fallbackListener;
        // A null callback ends the request before any telephony work. The notification can then
        // reach only a listener from setListener.
        if (fallbackListener == null) {
            Logger.warn(stringTable[1], stringTable[6]);
            notifyListener();
            return;
        }
        CellLocation cellLocation = null;
        try {
            // Also acts as a presence check: with no CellLocation, or a null telephonyManager
            // whose exception is caught here, nothing is collected and callers are told at once.
            cellLocation = this.telephonyManager.getCellLocation();
        } catch (Exception e) {
            Logger.info(stringTable[1], stringTable[11], e);
        }
        if (cellLocation == null) {
            Logger.warn(stringTable[1], stringTable[16]);
            notifyListener();
            return;
        }
        // Reset so that values from an earlier request don't end up in these records if the
        // lookups below fail.
        this.mcc = -1;
        this.mnc = -1;
        this.networkType = "";
        this.accessType = "";
        this.operatorName = "";
        String radioType;
        this.operatorName = this.telephonyManager.getNetworkOperatorName();
        int networkType = this.telephonyManager.getNetworkType();
        Logger.verbose(stringTable[10], stringTable[4] + networkType);
        // The CDMA-family types (CDMA, 1xRTT, EVDO 0/A/B, eHRPD) map to one label and LTE to
        // another. Everything else, GSM and UMTS included, maps to a third.
        if (networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_B || networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            radioType = stringTable[14];
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            radioType = stringTable[12];
        } else {
            radioType = stringTable[13];
        }
        Logger.verbose(stringTable[10], stringTable[7] + radioType);
        this.networkType = radioType;
        // Derived separately from the three-way radio label, via ContextInfo's name for the same
        // network type.
        this.accessType = ContextInfo.getNetworkTypeName(this.context, this.telephonyManager.getNetworkType());
        Logger.verbose(stringTable[1], stringTable[5] + this.networkType + stringTable[9] + this.operatorName + stringTable[8] + this.accessType);
        try {
            String networkOperator = this.telephonyManager.getNetworkOperator();
            // The first three digits are the MCC: "46001" gives MCC 460 and MNC 1. With three
            // characters or fewer, both stay -1.
            if (networkOperator.length() > 3) {
                this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
                this.mnc = parseMnc(networkOperator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray cells = new JSONArray();
        // Only SDK levels above 17 read getAllCellInfo; lower levels go straight to
        // startListening.
        if (Build.VERSION.SDK_INT > 17) {
            List<CellInfo> cellInfos = null;
            try {
                cellInfos = this.telephonyManager.getAllCellInfo();
            } catch (Exception e) {
                Logger.error(stringTable[1], stringTable[15] + e);
            }
            // A null list falls through to startListening. A non-null list, even one with no
            // usable entries, is merged and reported here.
            if (cellInfos != null) {
                for (CellInfo cellInfo : cellInfos) {
                    // A null entry is only logged; it then matches no instanceof branch and is
                    // skipped.
                    if (cellInfo == null) {
                        Logger.warn(stringTable[1], stringTable[3]);
                    }
                    if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                            // The last argument selects the id limit that buildCellJsonForType
                            // enforces. The same pattern repeats below with GSM as 1, CDMA as 2
                            // and WCDMA as 3.
                            JSONObject cellJson = buildCellJsonForType(cellInfoLte.getCellSignalStrength().getDbm(), cellIdentity.getCi(), cellIdentity.getTac(), 0);
                            if (cellJson != null) {
                                cells.put(cellJson);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
                            JSONObject cellJson = buildCellJsonForType(cellInfoGsm.getCellSignalStrength().getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 1);
                            if (cellJson != null) {
                                cells.put(cellJson);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
                            JSONObject cellJson = buildCellJsonForType(cellInfoCdma.getCellSignalStrength().getDbm(), cellIdentity.getBasestationId(), cellIdentity.getNetworkId(), 2);
                            if (cellJson != null) {
                                cells.put(cellJson);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
                            JSONObject cellJson = buildCellJsonForType(cellInfoWcdma.getCellSignalStrength().getDbm(), cellIdentity.getCid(), cellIdentity.getLac(), 3);
                            if (cellJson != null) {
                                cells.put(cellJson);
                            }
                        }
                    }
                }
                // Returning here keeps the phone-state listener from being registered when a
                // direct list was obtained.
                mergeCells(cells);
                notifyListener();
                return;
            }
        }
        startListening();
    }

    /**
     * Does nothing when no listener was registered. CellStateListener calls it after its first
     * callback, so each registration collects once.
     */
    public final void stopListening() {
        Logger.debug(stringTable[1], stringTable[17]);
        try {
            if (this.telephonyManager != null && this.phoneListener != null) {
                this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Decodes the XOR-obfuscated string table
        String[] strings = new String[31];
        // step selects where the next result goes. Step -1 fills slot 0; each later case stores
        // into the current slot and advances slot and step by one, until case 29 stores slot 30
        // and publishes the array.
        int step = -1;
        String encoded = "";
        int slot = 0;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int skip;
            // skip 0 means the next inner pass changes a character; skip 1 means it first checks
            // whether all characters are done.
            if (length <= 1) {
                pos = 0;
                skip = length == 0 ? 1 : 0;
            } else {
                pos = 0;
                skip = 1;
            }
            while (true) {
                if (skip == 0) {
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // The key cycles through five values by position, so the character at
                        // index i is XORed with the key for i % 5. Applying the same XOR again
                        // restores the input.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 61;
                                break;
                            case 1:
                                key = 45;
                                break;
                            case 2:
                                key = 57;
                                break;
                            case 3:
                                key = 79;
                                break;
                            default:
                                key = 104;
                                break;
                        }
                        chars[pos] = (char) (key ^ ch);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        keyIndex = pos;
                        pos = length;
                    }
                    skip = 1;
                    continue;
                }
                // Once every character has been changed, the text is interned and stored, and the
                // switch on step picks the next slot.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            strings[slot] = decoded;
                            encoded = "";
                            slot = 2;
                            step = 1;
                            continue decode;
                        case 1:
                            strings[slot] = decoded;
                            encoded = "";
                            slot = 3;
                            step = 2;
                            continue decode;
                        case 2:
                            strings[slot] = decoded;
                            encoded = "";
                            slot = 4;
                            step = 3;
                            continue decode;
                        case 3:
                            strings[slot] = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            strings[slot] = decoded;
                            slot = 6;
                            step = 5;
                            encoded = "";
                            continue decode;
                        case 5:
                            strings[slot] = decoded;
                            slot = 7;
                            step = 6;
                            encoded = "";
                            continue decode;
                        case 6:
                            strings[slot] = decoded;
                            slot = 8;
                            step = 7;
                            encoded = "";
                            continue decode;
                        case 7:
                            strings[slot] = decoded;
                            slot = 9;
                            step = 8;
                            encoded = "";
                            continue decode;
                        case 8:
                            strings[slot] = decoded;
                            slot = 10;
                            step = 9;
                            encoded = "";
                            continue decode;
                        case 9:
                            strings[slot] = decoded;
                            slot = 11;
                            step = 10;
                            encoded = "";
                            continue decode;
                        case 10:
                            strings[slot] = decoded;
                            slot = 12;
                            step = 11;
                            encoded = "";
                            continue decode;
                        case 11:
                            strings[slot] = decoded;
                            slot = 13;
                            step = 12;
                            encoded = "";
                            continue decode;
                        case 12:
                            strings[slot] = decoded;
                            slot = 14;
                            step = 13;
                            encoded = "";
                            continue decode;
                        case 13:
                            strings[slot] = decoded;
                            slot = 15;
                            step = 14;
                            encoded = "";
                            continue decode;
                        case 14:
                            strings[slot] = decoded;
                            slot = 16;
                            step = 15;
                            encoded = "";
                            continue decode;
                        case 15:
                            strings[slot] = decoded;
                            slot = 17;
                            step = 16;
                            encoded = "";
                            continue decode;
                        case 16:
                            strings[slot] = decoded;
                            slot = 18;
                            step = 17;
                            encoded = "";
                            continue decode;
                        case 17:
                            strings[slot] = decoded;
                            slot = 19;
                            step = 18;
                            encoded = "";
                            continue decode;
                        case 18:
                            strings[slot] = decoded;
                            slot = 20;
                            step = 19;
                            encoded = "";
                            continue decode;
                        case 19:
                            strings[slot] = decoded;
                            slot = 21;
                            step = 20;
                            encoded = "";
                            continue decode;
                        case 20:
                            strings[slot] = decoded;
                            slot = 22;
                            step = 21;
                            encoded = "";
                            continue decode;
                        case 21:
                            strings[slot] = decoded;
                            slot = 23;
                            step = 22;
                            encoded = "";
                            continue decode;
                        case 22:
                            strings[slot] = decoded;
                            slot = 24;
                            step = 23;
                            encoded = "";
                            continue decode;
                        case 23:
                            strings[slot] = decoded;
                            slot = 25;
                            step = 24;
                            encoded = "";
                            continue decode;
                        case 24:
                            strings[slot] = decoded;
                            slot = 26;
                            step = 25;
                            encoded = "";
                            continue decode;
                        case 25:
                            strings[slot] = decoded;
                            slot = 27;
                            step = 26;
                            encoded = "";
                            continue decode;
                        case 26:
                            strings[slot] = decoded;
                            slot = 28;
                            step = 27;
                            encoded = "";
                            continue decode;
                        case 27:
                            strings[slot] = decoded;
                            slot = 29;
                            step = 28;
                            encoded = "";
                            continue decode;
                        case 28:
                            strings[slot] = decoded;
                            slot = 30;
                            step = 29;
                            encoded = "";
                            continue decode;
                        case 29:
                            strings[slot] = decoded;
                            // The static field is assigned only here, after all 31 slots are
                            // filled.
                            stringTable = strings;
                            break decode;
                        // The initial step of -1 lands here, filling slot 0 and moving on to slot
                        // 1.
                        default:
                            strings[slot] = decoded;
                            encoded = "";
                            slot = 1;
                            step = 0;
                            continue decode;
                    }
                }
                skip = 0;
            }
        }
    }
}
