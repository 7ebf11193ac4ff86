/*
 * Shows one row per CollectionData item: the param, an editable injection-timing value, and two
 * values derived from them, the injection end angle and the maximum injection period. getView
 * works out the derived values from the row data and the cam angles stored by setCamAngle. It
 * hides the editor and the derived values on the first six rows. It rewrites the editor text only
 * when the text differs from the stored value, and leaves an empty or "-" field alone while the
 * stored value is 0. As in the other adapters, the row position is the editor's tag, and Watcher
 * reports each parsed edit with that position through OnValueChanged.
 */
package com.obtevia.enigma.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevia.android.text.DecimalRangeInputFilter;
import com.obtevia.enigma.R;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.model.InjectionTimingModel;

import java.math.BigDecimal;

public class InjectionTimingAdapter extends PumpAdapter<CollectionData> {
    private static final String LOG_TAG = "InjectionTimingAdapter";

    private OnValueChanged onValueChanged;

    private OnFocusChangedListener onFocusChangedListener;

    /**
     * Read by getView only. Stays 0 until setCamAngle is called, and is divided by 10 before use.
     */
    private int openCamAngle;

    private int closeCamAngle;

    public class ViewHolder {
        // エンジン回転数
        TextView xTextView;
        // 噴射時期
        EditText yEditText;
        // 噴射時期の単位
        TextView unitTextView;
        // 噴射終了角度
        TextView angleTextView;
        // 噴射終了角度の単位
        TextView angleUnitTextView;
        // MAX噴射期間
        TextView maxInjectionTextView;
        // MAX噴射期間の単位
        TextView maxUnitTextView;

        Watcher watcher;

        /**
         * Moves the position tag on each bind but adds the listener only once, so a recycled
         * editor reports the row it shows now.
         */
        public void setEditText(EditText editText, int position) {
            yEditText = editText;
            yEditText.setTag(position);
            if (watcher == null) {
                watcher = new Watcher(yEditText);
                yEditText.addTextChangedListener(watcher);
            }
        }
    }

    public InjectionTimingAdapter(Context context, int layoutId, CollectionData[] datas) {
        super(context, layoutId, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
        } else {
            // A recycled view holds the holder tagged at the end of the getView call that built
            // it.
            holder = (ViewHolder) view.getTag();
        }

        CollectionData data = getItem(position);

        holder.xTextView = view
                .findViewById(R.id.injectionTimingEngineSpeedTextView);
        // The tag is set before any setText below, because setText fires the watcher, which reads
        // the tag.
        holder.setEditText(view
                .findViewById(R.id.injectionTimingEditText), position);
        holder.yEditText.setFilters(getInputFilters());
        holder.unitTextView = view
                .findViewById(R.id.injectionTimingUnitTextView);
        holder.angleTextView = view
                .findViewById(R.id.injectionTimingOffAngleTextView);
        holder.angleUnitTextView = view
                .findViewById(R.id.injectionTimingOffUnitTextView);
        holder.maxInjectionTextView = view
                .findViewById(R.id.injectionTimingMaxInjectionTextView);
        holder.maxUnitTextView = view
                .findViewById(R.id.injectionTimingMaxUnitTextView);

        setListeners(holder);

        // With param 3000, param/120 is 25 and cycle is 1000000/25 = 40000. A param of 0 makes
        // cycle infinite in float math.
        float cycle = 1000000 / (data.param / 120f); // サイクルタイム（μS）
        // Float division, since cycle is a float. With value 2000 and openCamAngle 100:
        // 2000/40000*720 + 10 = 46.0. An infinite cycle leaves only openCamAngle/10.
        float injectionEndAngel = data.value / cycle * 720 + openCamAngle / 10f;
        // With closeCamAngle 200 and an end angle of 46: 40000*(720-(20+46+180))/720 =
        // 40000*474/720 = 26333.3, shown as 26333 after the int cast.
        float injectionMaxValue = cycle * (720 - (closeCamAngle / 10f + injectionEndAngel + 180))
                / 720;
        // 先頭6行は噴射時期、噴射終了角度、MAX噴射期間を表示しない
        holder.xTextView.setText(String.format("%d", data.param));
        // On a recycled view this is whatever the editor shows, possibly from another row, until
        // it is replaced below.
        String text = holder.yEditText.getText().toString();
        // 空欄や「-」だけは入力途中なので、値0の行を再表示しても残す
        boolean unfinished = convertView != null && data.value == 0 && text.matches("-?");
        // Skipping setText when the text already matches avoids firing the watcher again and keeps
        // the user's cursor where it is.
        if (!unfinished && !text.equals(String.format("%d", data.value))) {
            holder.yEditText.setText(String.format("%d", data.value));
            // Puts the cursor after the last character, so typing continues at the end of the
            // rewritten number.
            holder.yEditText.setSelection(holder.yEditText.length());
        }
        holder.unitTextView.setText(R.string.unit_us);
        if (position < 6) {
            holder.yEditText.setVisibility(View.INVISIBLE);
            holder.angleTextView.setText("");
            holder.angleUnitTextView.setText("-");
            holder.maxInjectionTextView.setText("");
            holder.maxUnitTextView.setText("-");
        } else {
            // Recycled views may come from the first six rows, so visibility and units must be set
            // back on every bind.
            holder.yEditText.setVisibility(View.VISIBLE);
            holder.angleTextView.setText(String.format("%.1f", injectionEndAngel));
            holder.angleUnitTextView.setText(R.string.unit_angle);
            holder.maxInjectionTextView.setText(String.format("%d", (int) injectionMaxValue));
            holder.maxUnitTextView.setText(R.string.unit_us);
        }

        view.setTag(holder);
        if (position == 0) {
            setLayoutSize(view);
        }
        return view;
    }

    public interface OnValueChanged {
        void valueChanged(Integer value, int position);
    }

    public void setOnValueChanged(OnValueChanged onValueChanged) {
        this.onValueChanged = onValueChanged;
    }

    public interface OnFocusChangedListener {
        void valueFocusChanged(boolean focus);
    }

    public void setOnFocusChangedListener(OnFocusChangedListener onFocusChangedListener) {
        this.onFocusChangedListener = onFocusChangedListener;
    }

    /**
     * カム角設定
     * 
     * @param openCamAngle
     * @param closeCamAngle
     */
    public void setCamAngle(int openCamAngle, int closeCamAngle) {
        this.openCamAngle = openCamAngle;
        this.closeCamAngle = closeCamAngle;
    }

    class Watcher implements TextWatcher {

        public EditText editText;

        public Watcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            Integer position = (Integer) editText.getTag();
            Integer value = null;
            try {
                // Empty text, a lone "-" or a number beyond the int range throws, and the listener
                // then receives null for that position.
                value = Integer.valueOf(editText.getText().toString());
            } catch (NumberFormatException e) {
            }
            if (onValueChanged != null)
                onValueChanged.valueChanged(value, position);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private InputFilter[] getInputFilters() {
        InputFilter[] filters = new InputFilter[1];
        float yMax = InjectionTimingModel.getYMax();
        float yMin = InjectionTimingModel.getYMin();
        // Bounds are passed maximum first, minimum second. The floats are widened to double, so
        // 100 becomes 100.0.
        filters[0] = new DecimalRangeInputFilter(BigDecimal.valueOf(yMax), BigDecimal.valueOf(yMin));
        return filters;
    }

    private void setListeners(ViewHolder holder) {
    }

}
