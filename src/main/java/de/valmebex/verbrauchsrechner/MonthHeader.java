/*
 * Groups one year's months for the expandable list, together with the year label, unit and total
 * consumption as ready-made strings. The month list starts empty, so a header without months has
 * zero children. setMonthList replaces it with the caller's list.
 */
package de.valmebex.verbrauchsrechner;

import java.util.ArrayList;

class MonthHeader {
    private String year;
    private String unit;
    private String yearConsumption;
    private ArrayList<Month> monthList;

    MonthHeader() {
        monthList = new ArrayList<>();
    }

    String getUnit() {
        return unit;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    String getYear() {
        return year;
    }
    void setYear(String year) {
        this.year = year;
    }
    String getYearConsumption() {
        return yearConsumption;
    }

    void setYearConsumption(String yearConsumption) {
        this.yearConsumption = yearConsumption;
    }

    ArrayList<Month> getMonthList() {
        return monthList;
    }

    void setMonthList(ArrayList<Month> monthList) {
        this.monthList = monthList;
    }
}
