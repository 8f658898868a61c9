package com.telravex.dd.event;

import com.telravex.dd.model.DailyDefectReport;

/**
 * Posted when a report is marked complete or returned to a pending state.
 */
public class ReportCompletionChangedEvent {

	private final DailyDefectReport report;

	public ReportCompletionChangedEvent(DailyDefectReport report) {
		this.report = report;
	}

	public DailyDefectReport getReport() {
		return report;
	}
}
