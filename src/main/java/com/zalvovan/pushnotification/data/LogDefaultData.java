/*
 * Holds the log settings as public String fields, because PushLogSender copies every public field
 * into the log JSON by reflection under the field's own name. Adding, renaming or removing a field
 * here changes the keys that are sent.
 */
package com.zalvovan.pushnotification.data;

/**
 * The settings sent with every push log; SettingDataManager.getLogDefaultData fills them.
 */
public class LogDefaultData {
    public String gameCode;
    public String playerId;
    public String pcSeq;
    public String countryCode;
    public String languageCode;
    public String sdkVersion;
    public String channelType;
    public String connectIp;
    public String trackingId;
    public String gameVersion;
    public String ip;
    public String region;
    public String joinedCountryCode;
    public String worldId;
    public String city;
    public String nmMarket;
    public String nmSessionId;
    public String nmMobileIp;
    public String nmChannelCode;
    public String nmChannelUserId;
    /**
     * sendLog drops the whole log when this is empty and otherwise posts the JSON to it; the URL
     * is also sent inside the JSON as the logUrl key.
     */
    public String logUrl;
    public String secureLogUrl;
    public String ram;
}
