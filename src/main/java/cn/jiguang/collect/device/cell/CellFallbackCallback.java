/*
 * Single-method listener that a caller implements to learn that one cell-info request has
 * finished.
 */
package cn.jiguang.collect.device.cell;

/**
 * 一次小区信息请求已完成
 */
public interface CellFallbackCallback {
    void onCellInfoCollected();
}
