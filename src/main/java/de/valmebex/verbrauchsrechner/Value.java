/*
 * Holds one meter reading as ready-made display strings plus integer flags, all final and set only
 * by the constructor. getValue and getValuePlus append the unit after a space, while the other
 * getters return what was stored.
 */
package de.valmebex.verbrauchsrechner;

class Value {
    private final int mId;
    private final String mValue;
    private final String mValueDate;
    private final String mValuePlus;
    private final String mValuePerDay;
    private final String mUnit;
    private final int mIsReported;
    /**
     * The flags are plain ints; ValueAdapter treats 1 as set and any other value as not set.
     */
    private final int mIsReplaced;
    private final int mMeterColor;
    private final int mShowComment;
    private final String mComment;

    Value(int id,
          String value,
          String valueDate,
          String valuePlus,
          String valuePerDay,
          String unit,
          int isReported,
          int isReplaced,
          int meterColor,
          int showComment,
          String comment) {
        this.mId = id;
        this.mValue = value;
        this.mValueDate = valueDate;
        this.mValuePlus = valuePlus;
        this.mValuePerDay = valuePerDay;
        this.mUnit = unit;
        this.mIsReported = isReported;
        this.mIsReplaced = isReplaced;
        this.mMeterColor = meterColor;
        this.mShowComment = showComment;
        this.mComment = comment;
    }

    int getId() {
        return mId;
    }

    String getValue() {
        // Example: value "123.4" with unit "kWh" gives "123.4 kWh"; a null unit prints as "null"
        // through string concatenation.
        return mValue + " " + mUnit;
    }

    String getValueDate() {
        return mValueDate;
    }

    String getValuePlus() {
        return mValuePlus + " " + mUnit;
    }

    String getValuePerDay() {
        // Unlike the value and the increase, the per-day text gets no unit appended.
        return mValuePerDay;
    }

    int getIsReported() {
        return mIsReported;
    }

    int getIsReplaced() {
        return mIsReplaced;
    }

    int getMeterColor() {
        return mMeterColor;
    }

    int getShowComment() {
        return mShowComment;
    }

    String getComment() {
        return mComment;
    }
}
