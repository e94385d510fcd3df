package com.dorroro.baby.model;

/**
 * Reply to a fence command.
 */
public class FenceRsp extends CommandRspDto {
}
