package com.dorroro.baby.model;

import java.util.List;

/**
 * GetGSensorInfo reply: daily step counts, the last one today's.
 */
public class GSensorInfoRspDto extends CommandRspDto {
	private List<Integer> steps;

	public List<Integer> getSteps() {
		return steps;
	}
}
