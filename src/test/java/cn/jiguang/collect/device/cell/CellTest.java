/*
 * Robolectric test of CellInfoCollector: a request made before any listener is set runs its
 * fallback, while a request made after setListener waits until CellStateListener sees a signal
 * change and then fires the listener.
 */
package cn.jiguang.collect.device.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.telephony.SignalStrength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestWithoutCellInfoCallsBackWithNone() {
        List<String> calls = new ArrayList<>();
        CellInfoCollector collector = new CellInfoCollector(context);
        collector.requestCells(() -> calls.add("fallback"));
        collector.setListener(() -> calls.add("listener"));
        collector.requestCells(() -> calls.add("fallback"));
        new CellStateListener(collector).onSignalStrengthsChanged(new SignalStrength());
        // Expected trace: the first request adds "fallback", the second request adds nothing, and
        // the signal update adds "listener".
        assertEquals(List.of("fallback", "listener"), calls);
        // No cell data was collected, so getCells stays null.
        assertNull(collector.getCells());
    }
}
