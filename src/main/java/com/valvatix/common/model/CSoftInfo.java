/*
 * Holds software and device fields with no behaviour. Every field is public and keeps its Java
 * default, null or 0, until a caller fills it in.
 */
package com.valvatix.common.model;

/**
 * 软件及设备信息，由DeviceHelper.initSoftInfo填写
 */
public class CSoftInfo {
	public String SotfVer;
	public int LobbyVer;
	public String MChannel;
	public String SChannel;
	public int SysType;
	public String SysVer;
	public String HardName;
	public String HardType;
	public String HardCode;
	public int ScreenWidth;
	public int ScreenHeight;
	public int NetType;
	public int NetSubType;
	public String CardCode;
	public String Cpuid;
	public String SystemID;
	public String RomVer;
	public String Iccid;
	public int RomSize;
	public String mac_address;
	public String version_str;
}
