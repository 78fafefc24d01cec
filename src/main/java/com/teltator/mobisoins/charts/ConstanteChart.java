/*
 * Builds a line chart of a patient's constantes from a Builder and draws it into a container found
 * in a root view. The constructor turns each non-empty list into float series, sorted copies with
 * NaN for missing points, plus parallel lists of limit values and labels. canDisplay tells whether
 * there is a container and at least one real value. display then swaps in a ChartView that
 * computes the vertical range and draws axes, dashed limits, a line with dots per series, and the
 * first and last dates.
 */
package com.teltator.mobisoins.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

import com.teltator.mobisoins.entities.Constante;
import com.teltator.mobisoins.entities.TypeConstante;
import com.teltator.mobisoins.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Line chart of a patient's constantes, drawn into a container of the screen. Each list of the
 * data is one series in date order. For the type with id -1 each constante holds two values as
 * "first|second" (getTaValues), which gives two lines. Limits are drawn as dashed lines when
 * showLimits is set.
 */
public final class ConstanteChart {

    /**
     * Colours repeat by series index. A pair type gives two series per list, so with two lists the
     * four series take the four colours in turn.
     */
    private static final int[] SERIES_COLORS = {Color.rgb(33, 150, 243), Color.rgb(233, 30, 99),
            Color.rgb(76, 175, 80), Color.rgb(255, 152, 0)};

    private final Context context;
    private final ViewGroup container;
    private final TypeConstante type;
    private final boolean showLimits;
    /**
     * Dates of the first non-empty list only. Only the first and last are drawn under the axis.
     */
    private final List<String> labels = new ArrayList<>();
    /**
     * One array per drawn line. NaN marks a point that is skipped.
     */
    private final List<float[]> series = new ArrayList<>();
    /**
     * limitValues and limitLabels are parallel lists: index i of one matches index i of the other.
     */
    private final List<Float> limitValues = new ArrayList<>();
    private final List<String> limitLabels = new ArrayList<>();

    private ConstanteChart(Builder builder) {
        this.context = builder.context;
        // With no root view the container is null, and canDisplay then returns false.
        this.container = (builder.rootView != null) ? (ViewGroup) builder.rootView.findViewById(builder.containerId) : null;
        this.type = builder.type;
        this.showLimits = builder.showLimits;

        if (builder.data != null) {
            for (List<Constante> list : builder.data) {
                // Null or empty lists add no series and no labels.
                if (list == null || list.isEmpty()) {
                    continue;
                }
                List<Constante> sorted = new ArrayList<>(list);
                // Sorts a copy in Constante's natural order, so the caller's list is left
                // untouched.
                Collections.sort(sorted);
                boolean pair = type != null && type.getId() == -1;
                float[] first = new float[sorted.size()];
                float[] second = pair ? new float[sorted.size()] : null;
                for (int i = 0; i < sorted.size(); i++) {
                    Constante c = sorted.get(i);
                    // series is empty only while the first kept list is being read, so that list
                    // alone supplies the labels.
                    if (series.isEmpty()) {
                        labels.add(c.getGraphDate());
                    }
                    if (pair) {
                        // An empty or incomplete pair is not drawn.
                        String[] values = !StringUtils.isEmpty(c.getTaValues()) ? c.getTaValues().split("\\|") : new String[0];
                        first[i] = values.length > 0 ? parse(values[0]) : Float.NaN;
                        second[i] = values.length > 1 ? parse(values[1]) : Float.NaN;
                    } else {
                        first[i] = (float) c.getValue();
                    }
                }
                series.add(first);
                if (second != null) {
                    series.add(second);
                }
            }
        }

        // Limits are kept in a fixed order: upper, lower, max, normal, min. The last three carry
        // fixed labels.
        if (builder.upperLimit != null) {
            limitValues.add(builder.upperLimit);
            limitLabels.add(builder.upperLabel);
        }
        if (builder.lowerLimit != null) {
            limitValues.add(builder.lowerLimit);
            limitLabels.add(builder.lowerLabel);
        }
        if (builder.maxValue != null) {
            limitValues.add(builder.maxValue);
            limitLabels.add("Max");
        }
        if (builder.normalValue != null) {
            limitValues.add(builder.normalValue);
            limitLabels.add("Normal");
        }
        if (builder.minValue != null) {
            limitValues.add(builder.minValue);
            limitLabels.add("Min");
        }
    }

    private static float parse(String value) {
        try {
            // Accepts a comma as decimal separator, so " 37,5 " parses to 37.5. Text that cannot
            // be parsed becomes NaN, and that point is not drawn.
            return Float.parseFloat(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * @return true when there is a container to draw into and at least one value to draw
     */
    public boolean canDisplay() {
        if (container == null) {
            return false;
        }
        for (float[] values : series) {
            for (float v : values) {
                if (!Float.isNaN(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the content of the container with the chart.
     */
    public void display() {
        // Needs a non-null container, so canDisplay should be checked first.
        container.removeAllViews();
        container.addView(new ChartView(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private final class ChartView extends View {
        private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint limitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        ChartView(Context context) {
            super(context);
            // The display density converts the dp sizes below into pixels.
            density = context.getResources().getDisplayMetrics().density;
            axisPaint.setColor(Color.GRAY);
            axisPaint.setStrokeWidth(density);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(2 * density);
            limitPaint.setStyle(Paint.Style.STROKE);
            limitPaint.setStrokeWidth(density);
            limitPaint.setColor(Color.rgb(244, 67, 54));
            // Dashes are 6dp long with 4dp gaps.
            limitPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 4 * density}, 0));
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(11 * density);
            setMinimumHeight((int) (200 * density));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The plot area leaves 40dp on the left for the value labels and 24dp at the bottom
            // for the dates.
            float left = 40 * density;
            float right = getWidth() - 16 * density;
            float top = 16 * density;
            float bottom = getHeight() - 24 * density;
            // A view too small to hold the plot area draws nothing.
            if (right <= left || bottom <= top) {
                return;
            }

            // Vertical range: every drawn value and, when shown, every limit.
            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;
            for (float[] values : series) {
                for (float v : values) {
                    if (!Float.isNaN(v)) {
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
            }
            // Limits widen the range only when they are shown.
            if (showLimits) {
                for (Float limit : limitValues) {
                    min = Math.min(min, limit);
                    max = Math.max(max, limit);
                }
            }
            // min is still above max only when there was no value and no shown limit, so nothing
            // is drawn.
            if (min > max) {
                return;
            }
            // A flat range would divide by zero in toY. With all values at 37, the range becomes
            // 36 to 38, then 35.8 to 38.2 after the margin.
            if (max - min < 1e-6f) {
                min -= 1;
                max += 1;
            }
            // Adds 10% of the range at each end: values from 60 to 100 give a margin of 4, so the
            // range becomes 56 to 104.
            float margin = (max - min) * 0.1f;
            min -= margin;
            max += margin;

            canvas.drawLine(left, top, left, bottom, axisPaint);
            canvas.drawLine(left, bottom, right, bottom, axisPaint);
            canvas.drawText(format(max), 2 * density, top + textPaint.getTextSize(), textPaint);
            canvas.drawText(format(min), 2 * density, bottom, textPaint);

            if (showLimits) {
                for (int i = 0; i < limitValues.size(); i++) {
                    float y = toY(limitValues.get(i), min, max, top, bottom);
                    Path path = new Path();
                    path.moveTo(left, y);
                    path.lineTo(right, y);
                    canvas.drawPath(path, limitPaint);
                    String label = limitLabels.get(i);
                    // A null label leaves only the value. trim removes the leading space that the
                    // empty label would leave.
                    canvas.drawText(String.format("%s %s", label != null ? label : "", format(limitValues.get(i))).trim(),
                            left + 4 * density, y - 2 * density, textPaint);
                }
            }

            int count = labels.size();
            for (int s = 0; s < series.size(); s++) {
                float[] values = series.get(s);
                int color = SERIES_COLORS[s % SERIES_COLORS.length];
                linePaint.setColor(color);
                Path path = new Path();
                boolean started = false;
                for (int i = 0; i < values.length; i++) {
                    // NaN points get no dot, and the path joins the neighbouring real points
                    // across the gap.
                    if (Float.isNaN(values[i])) {
                        continue;
                    }
                    // x comes from the index within this series, not from a date, so series of
                    // different lengths each span the full width.
                    float x = toX(i, values.length, left, right);
                    float y = toY(values[i], min, max, top, bottom);
                    if (!started) {
                        path.moveTo(x, y);
                        started = true;
                    } else {
                        path.lineTo(x, y);
                    }
                    // The dot is drawn filled, then the style goes back to stroke for the line
                    // path.
                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, 3 * density, linePaint);
                    linePaint.setStyle(Paint.Style.STROKE);
                }
                canvas.drawPath(path, linePaint);
            }

            // Dates of the first and last readings under the axis.
            if (count > 0) {
                float y = bottom + textPaint.getTextSize() + 4 * density;
                if (labels.get(0) != null) {
                    canvas.drawText(labels.get(0), left, y, textPaint);
                }
                // The last date is right-aligned at the end of the axis and drawn only when there
                // are at least two labels.
                if (count > 1 && labels.get(count - 1) != null) {
                    String last = labels.get(count - 1);
                    canvas.drawText(last, right - textPaint.measureText(last), y, textPaint);
                }
            }
        }

        private float toX(int index, int count, float left, float right) {
            // Example with count 5, left 40 and right 340: index 2 gives 40 + 300 * 2 / 4 = 190. A
            // single point is centred.
            return count > 1 ? left + (right - left) * index / (count - 1) : (left + right) / 2;
        }

        private float toY(float value, float min, float max, float top, float bottom) {
            // Screen y grows downwards, so min maps to bottom and max to top. With min 56, max
            // 104, top 16 and bottom 176, the value 80 gives 176 - 0.5 * 160 = 96.
            return bottom - (value - min) / (max - min) * (bottom - top);
        }

        private String format(float value) {
            // Negative decimal counts are clamped to 0. The French locale writes 37.5 with one
            // decimal as "37,5".
            int decimals = (type != null) ? Math.max(0, type.getNbDecimal()) : 0;
            return String.format(java.util.Locale.FRANCE, "%." + decimals + "f", value);
        }
    }

    /**
     * Collects the chart settings; build() reads the data into series.
     */
    public static final class Builder {
        private final Context context;
        private final View rootView;
        private final int containerId;
        private TypeConstante type;
        private List<Constante>[] data;
        /**
         * Public and set directly, since there is no setter for it.
         */
        public boolean showLimits;
        private Float upperLimit;
        private String upperLabel;
        private Float lowerLimit;
        private String lowerLabel;
        private Float maxValue;
        private Float minValue;
        private Float normalValue;

        /**
         * @param rootView    the view that holds the container
         * @param containerId the id of the container the chart is drawn into
         */
        public Builder(Context context, View rootView, int containerId) {
            this.context = context;
            this.rootView = rootView;
            this.containerId = containerId;
        }

        public Builder setType(TypeConstante type) {
            this.type = type;
            return this;
        }

        /**
         * @param data one list of constantes per series
         */
        public Builder setData(List[] data) {
            this.data = data;
            return this;
        }

        public Builder setUpperLimit(Float value, String label) {
            this.upperLimit = value;
            this.upperLabel = label;
            return this;
        }

        public Builder setLowerLimit(Float value, String label) {
            this.lowerLimit = value;
            this.lowerLabel = label;
            return this;
        }

        /**
         * The float is boxed. A null Float means the limit was never set and is left out.
         */
        public Builder setMaxValue(float value) {
            this.maxValue = value;
            return this;
        }

        public Builder setMinValue(float value) {
            this.minValue = value;
            return this;
        }

        public Builder setNormalValue(float value) {
            this.normalValue = value;
            return this;
        }

        /**
         * The constructor copies and converts the data, so later changes to the builder or to the
         * lists do not reach the chart.
         */
        public ConstanteChart build() {
            return new ConstanteChart(this);
        }
    }
}
