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

public final class CellInfoCollector {
    private static final String[] stringTable;
    private int mcc = -1;
    private int mnc = -1;
    private String networkType = "";
    private String accessType = "";
    private String operatorName = "";
    TelephonyManager telephonyManager = null;
    private Context context = null;
    int signalStrength = 0;
    private CellStateListener phoneListener = null;
    private CellUpdateCallback listener = null;
    private CellFallbackCallback fallbackListener = null;
    private JSONArray cellArray = null;

    public CellInfoCollector(Context context) {
        this.context = context;
        try {
            this.telephonyManager = (TelephonyManager) context.getSystemService(stringTable[2]);
        } catch (Exception e) {
            Logger.debug(stringTable[1], stringTable[0], e);
        }
    }

    private static int parseMnc(String str) {
        try {
            if (str.length() <= 6) {
                return Integer.parseInt(str.substring(3, str.length()));
            }
            return -1;
        } catch (Exception e) {
            Logger.info(stringTable[1], stringTable[19], e);
            return -1;
        }
    }

    final JSONObject buildCellJson(int i, int i2, int i3) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(stringTable[29], this.mnc);
            jSONObject.put(stringTable[23], i2);
            jSONObject.put(stringTable[22], this.networkType);
            jSONObject.put(stringTable[21], i);
            jSONObject.put(stringTable[26], this.mcc);
            jSONObject.put(stringTable[25], this.operatorName);
            jSONObject.put(stringTable[20], i3);
            jSONObject.put(stringTable[27], this.accessType);
            long timestamp = CoreInfo.getTimestamp();
            Logger.debug(stringTable[1], stringTable[28] + timestamp);
            jSONObject.put(stringTable[24], timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    private JSONObject buildCellJsonForType(int i, int i2, int i3, int i4) {
        if (i2 < 268435455 && (i4 == 0 || i4 == 3)) {
            return buildCellJson(i, i2, i3);
        }
        if (i2 < 65535 && (i4 == 1 || i4 == 2)) {
            return buildCellJson(i, i2, i3);
        }
        return null;
    }

    // Collects the serving cell and its neighbours from the legacy cell location API
    static void collectFromCellLocation(CellInfoCollector collector, JSONArray jSONArray) {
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
                    jSONArray.put(collector.buildCellJson(collector.signalStrength, gsmCellLocation.getCid(), gsmCellLocation.getLac()));
                } else if (cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    jSONArray.put(collector.buildCellJson(collector.signalStrength, cdmaCellLocation.getBaseStationId(), cdmaCellLocation.getNetworkId()));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            List<NeighboringCellInfo> neighboringCellInfo = collector.telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfo != null) {
                for (NeighboringCellInfo neighboringCellInfo2 : neighboringCellInfo) {
                    int rssi = neighboringCellInfo2.getRssi();
                    int cid = neighboringCellInfo2.getCid();
                    int lac = neighboringCellInfo2.getLac();
                    if (cid < 65535) {
                        jSONArray.put(collector.buildCellJson((rssi * 2) - 113, cid, lac));
                    }
                }
            }
            collector.mergeCells(jSONArray);
            collector.notifyListener();
        }
    }

    private void mergeCells(JSONArray jSONArray) {
        if (jSONArray != null) {
            JSONArray jSONArray2 = new JSONArray();
            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    if (!jSONArray2.toString().contains(jSONObject.toString())) {
                        jSONArray2.put(jSONObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            this.cellArray = jSONArray2;
        }
    }

    final void notifyListener() {
        Logger.debug(stringTable[1], stringTable[30]);
        if (this.listener != null) {
            this.listener.onCellInfoReady();
        } else if (this.fallbackListener != null) {
            this.fallbackListener.onCellInfoCollected();
        }
    }

    private void startListening() {
        try {
            this.phoneListener = new CellStateListener(this);
            this.telephonyManager.listen(this.phoneListener, 256);
        } catch (Exception e) {
            Logger.warn(stringTable[1], stringTable[18] + e.getMessage());
            notifyListener();
        }
    }

    public final JSONArray getCells() {
        return this.cellArray;
    }

    public final void setListener(CellUpdateCallback cellUpdateCallback) {
        this.listener = cellUpdateCallback;
    }

    public final void requestCells(CellFallbackCallback cellFallbackCallback) {
        this.fallbackListener = cellFallbackCallback;
        if (cellFallbackCallback == null) {
            Logger.warn(stringTable[1], stringTable[6]);
            notifyListener();
            return;
        }
        CellLocation cellLocation = null;
        try {
            cellLocation = this.telephonyManager.getCellLocation();
        } catch (Exception e) {
            Logger.info(stringTable[1], stringTable[11], e);
        }
        if (cellLocation == null) {
            Logger.warn(stringTable[1], stringTable[16]);
            notifyListener();
            return;
        }
        this.mcc = -1;
        this.mnc = -1;
        this.networkType = "";
        this.accessType = "";
        this.operatorName = "";
        String str;
        this.operatorName = this.telephonyManager.getNetworkOperatorName();
        int networkType = this.telephonyManager.getNetworkType();
        Logger.verbose(stringTable[10], stringTable[4] + networkType);
        if (networkType == 4 || networkType == 7 || networkType == 5 || networkType == 6 || networkType == 12 || networkType == 14) {
            str = stringTable[14];
        } else if (networkType == 13) {
            str = stringTable[12];
        } else {
            str = stringTable[13];
        }
        Logger.verbose(stringTable[10], stringTable[7] + str);
        this.networkType = str;
        this.accessType = ContextInfo.getNetworkTypeName(this.context, this.telephonyManager.getNetworkType());
        Logger.verbose(stringTable[1], stringTable[5] + this.networkType + stringTable[9] + this.operatorName + stringTable[8] + this.accessType);
        try {
            String networkOperator = this.telephonyManager.getNetworkOperator();
            if (networkOperator.length() > 3) {
                this.mcc = Integer.parseInt(networkOperator.substring(0, 3));
                this.mnc = parseMnc(networkOperator);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        JSONArray jSONArray = new JSONArray();
        if (Build.VERSION.SDK_INT > 17) {
            List<CellInfo> list = null;
            try {
                list = this.telephonyManager.getAllCellInfo();
            } catch (Exception e3) {
                Logger.error(stringTable[1], stringTable[15] + e3);
            }
            if (list != null) {
                for (CellInfo cellInfo : list) {
                    if (cellInfo == null) {
                        Logger.warn(stringTable[1], stringTable[3]);
                    }
                    if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                            JSONObject buildCellJsonForType = buildCellJsonForType(cellInfoLte.getCellSignalStrength().getDbm(), cellIdentity.getCi(), cellIdentity.getTac(), 0);
                            if (buildCellJsonForType != null) {
                                jSONArray.put(buildCellJsonForType);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityGsm cellIdentity2 = cellInfoGsm.getCellIdentity();
                            JSONObject buildCellJsonForType2 = buildCellJsonForType(cellInfoGsm.getCellSignalStrength().getDbm(), cellIdentity2.getCid(), cellIdentity2.getLac(), 1);
                            if (buildCellJsonForType2 != null) {
                                jSONArray.put(buildCellJsonForType2);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityCdma cellIdentity3 = cellInfoCdma.getCellIdentity();
                            JSONObject buildCellJsonForType3 = buildCellJsonForType(cellInfoCdma.getCellSignalStrength().getDbm(), cellIdentity3.getBasestationId(), cellIdentity3.getNetworkId(), 2);
                            if (buildCellJsonForType3 != null) {
                                jSONArray.put(buildCellJsonForType3);
                            }
                        }
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        if (Build.VERSION.SDK_INT > 17) {
                            CellIdentityWcdma cellIdentity4 = cellInfoWcdma.getCellIdentity();
                            JSONObject buildCellJsonForType4 = buildCellJsonForType(cellInfoWcdma.getCellSignalStrength().getDbm(), cellIdentity4.getCid(), cellIdentity4.getLac(), 3);
                            if (buildCellJsonForType4 != null) {
                                jSONArray.put(buildCellJsonForType4);
                            }
                        }
                    }
                }
                mergeCells(jSONArray);
                notifyListener();
                return;
            }
        }
        startListening();
    }

    public final void stopListening() {
        Logger.debug(stringTable[1], stringTable[17]);
        try {
            if (this.telephonyManager != null && this.phoneListener != null) {
                this.telephonyManager.listen(this.phoneListener, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        // Decodes the XOR-obfuscated string table
        String[] strings = new String[31];
        int step = -1;
        String encoded = "";
        int slot = 0;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int skip;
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
                            stringTable = strings;
                            break decode;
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
