/*
 * CommandRspDto reply carrying a list of ReplyFeedbackDto items, stored as given without copying.
 */
package com.dorroro.baby.model;

import java.util.List;

public class GetFeedbackRsp extends CommandRspDto {
	private List<ReplyFeedbackDto> feedbacks;

	public List<ReplyFeedbackDto> getFeedbacks() {
		return feedbacks;
	}

	public void setFeedbacks(List<ReplyFeedbackDto> feedbacks) {
		this.feedbacks = feedbacks;
	}
}
