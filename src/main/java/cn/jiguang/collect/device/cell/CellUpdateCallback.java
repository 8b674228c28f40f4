/*
 * Single-method listener called when fresh cell information is available.
 */
package cn.jiguang.collect.device.cell;

/**
 * 小区信息已更新
 */
public interface CellUpdateCallback {
    void onCellInfoReady();
}
