package com.dorroro.baby.model;

/**
 * GetMqttParameter reply: the broker address and the uuid that names the client and its topic.
 */
public class MqttRspDto extends CommandRspDto {
	private String uuid;
	private String ip;
	private String port;

	public String getUUID() {
		return uuid;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}
}
