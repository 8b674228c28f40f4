/*
 * Receives the signal-strength updates registered by CellInfoCollector.startListening and turns
 * the first one into a single collection pass. It stores the GSM signal strength on the collector,
 * runs the legacy CellLocation collection into a fresh array, logs the strength and unregisters
 * itself.
 */
package cn.jiguang.collect.device.cell;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import org.json.JSONArray;

import cn.jiguang.log.Logger;

final class CellStateListener extends PhoneStateListener {
    private static final String[] stringTable;
    /**
     * The collector whose signalStrength field this listener writes and whose stopListening it
     * calls.
     */
    final CellInfoCollector reporter;

    public CellStateListener(CellInfoCollector cellInfoCollector) {
        this.reporter = cellInfoCollector;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // Stored before collecting because collectFromCellLocation uses it as the serving cell's
        // signal value.
        this.reporter.signalStrength = signalStrength.getGsmSignalStrength();
        JSONArray cells = new JSONArray();
        CellInfoCollector.collectFromCellLocation(this.reporter, cells);
        Logger.warn(stringTable[1], stringTable[0] + this.reporter.signalStrength);
        // Unregistering after one update means collection runs once per startListening. If
        // collectFromCellLocation throws, this line is not reached.
        this.reporter.stopListening();
    }

    static {
        // Decodes the XOR-obfuscated string table
        String[] strings = new String[2];
        // Builds a two-slot table with the same loop shape as CellInfoCollector: step -1 fills
        // slot 0, then step 0 fills slot 1 and publishes the array.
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
                    int charIndex = pos;
                    while (true) {
                        char ch = chars[charIndex];
                        int key;
                        // Here pos chooses the key and is advanced after each character, while
                        // charIndex names the character changed. Keys cycle by pos % 5.
                        switch (pos % 5) {
                            case 0:
                                key = 109;
                                break;
                            case 1:
                                key = 25;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 115;
                                break;
                            default:
                                key = 99;
                                break;
                        }
                        chars[charIndex] = (char) (key ^ ch);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        charIndex = length;
                    }
                    skip = 1;
                    continue;
                }
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (step) {
                        case 0:
                            strings[slot] = decoded;
                            stringTable = strings;
                            break decode;
                        default:
                            strings[slot] = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                skip = 0;
            }
        }
    }
}
