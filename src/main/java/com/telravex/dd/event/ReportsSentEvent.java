package com.telravex.dd.event;

import com.telravex.dd.model.DailyDefectReport;

import java.util.List;

/**
 * Posted once the given reports have been shared as PDFs and marked sent.
 */
public class ReportsSentEvent {

	private final List<DailyDefectReport> reports;

	public ReportsSentEvent(List<DailyDefectReport> reports) {
		this.reports = reports;
	}
}
