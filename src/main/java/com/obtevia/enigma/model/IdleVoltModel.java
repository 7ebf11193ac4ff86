/*
 * Adapts a caller-supplied DwellData array to a chart, with engineSpeed on the x axis and percent
 * on the y axis. Edits write straight into that shared array. The y methods work relative to min:
 * getYWithX subtracts it and the tick titles add it back. The bounds are static and are reset from
 * the application by each construction.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

/**
 * アイドル電圧設定データモデル
 */
public class IdleVoltModel implements ChartModel {
    private static int max = 0;
    private static int min = 0;

    private DwellData[] datas;

    private BaseApplication application;

    /**
     * コンストラクタ
     */
    public IdleVoltModel(DwellData[] datas, BaseApplication application) {
        this.datas = datas;
        this.application = application;
        max = application.getIdleVoltMax();
        min = application.getIdleVoltMin();
    }

    /**
     * スケール数取得
     *
     * @return スケール数
     */
    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getX(int index) {
        return datas[index].engineSpeed;
    }

    /**
     * 算出したY座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithIndex(int index) {
        // With min 100 and max 200, index 3 gives 3*100/10 = 30, shown as the title 130.
        return index *
                (getYMax() - getYMin()) /
                (getYScaleCount() - 1);
    }

    /**
     * Y座標値の取得
     *
     * @param index インデックス
     * @return Y座標値
     */
    @Override
    public int getYWithX(int index) {
        // The result is relative to min, while setYWithX stores y as given.
        return datas[index].percent - getYMin();
    }

    /**
     * Y座標値の設定
     *
     * @param y Y座標値
     * @param index インデックス
     */
    @Override
    public void setYWithX(int y, int index) {
        datas[index].percent = y;
    }

    /**
     * X軸目盛文字列の取得
     *
     * @param index 多項目の場合のパラメータ
     * @return 目盛文字列
     */
    @Override
    public Object getXScaleTitle(int index) {
        if (index % 2 == 0)
            return "" + String.format("%.1f", ((float)datas[index].engineSpeed) / 10.0f);
        return "";
    }

    /**
     * Y軸目盛文字列の取得
     *
     * @param index インデックス
     * @return 目盛文字列
     */
    @Override
    public Object getYScaleTitle(int index) {
        return "" + (getYWithIndex(index) + getYMin());
    }

    /**
     * Y座標の最大を取得します。
     *
     * @return 最大値
     */
    public static int getYMax() {
        return max;
    }

    /**
     * Y座標の最小値を取得します。
     *
     * @return 最小値
     */
    public static int getYMin() {
        return min;
    }

    @Override
    public int getYScaleCount() {
        return 11;
    }
}
