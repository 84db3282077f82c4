/*
 * Adds one flag to RadioData. ClockRadioAdapter shows a row's check mark only while isSelect
 * returns true, and the flag starts false.
 */
package com.elritia.br.data;

/**
 * A station offered for an alarm in ClockRadioListActivity, with the row's selection mark. It is
 * handed back to the caller in the result intent.
 */
public class SearchRadioData extends RadioData {

	private static final long serialVersionUID = 1L;

	private boolean select = false;

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
