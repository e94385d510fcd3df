package com.dorroro.baby.model;

/**
 * GetUnreadPPTNums reply: the number of unread voice messages.
 */
public class GetUnreadPPTNumRsp extends CommandRspDto {
	private int unread;

	public int getUnread() {
		return unread;
	}
}
