/*
 * Collects the device, library and event fields sent with one ad report. Every field is private
 * and has only a setter, so nothing in this class reads a value back. The object reaches a report
 * through CgAdUploadParam.setSystem_param. Fields that are never set keep Java's defaults: 0 for
 * the int and long fields and null for the strings.
 */
package com.velnelia.cgad.ad.data;

/**
 * Device and event properties of a report; the JSON keys keep the leading '$'.
 */
public class CgAdSystemParam {
    /**
     * The field names are the report's keys, '$' included, so renaming or retyping a field changes
     * what the server receives. Each setter is "set" followed by its field's exact name.
     */
    private int $ad_direction;
    private int $screen_width;
    private int $screen_height;
    private String $lib;
    private String $lib_method;
    private String $lib_version;
    private String $app_version;
    private long $timestamp;
    private int $timezone_offset;
    private String $os;
    private String $os_version;
    /**
     * $wifi, $is_first_day and $is_login_id are ints rather than booleans, so they go out as
     * numbers. CgAdParamRequestCallback.getLoginStatus uses the same 1-or-0 form for login.
     */
    private int $wifi;
    private String $network_type;
    private int $is_first_day;
    private int $is_login_id;
    private String $device_id;
    private String $manufacturer;
    private String $model;
    private long $add_time;
    private String $browser;
    private String $browser_version;
    private String $carrier;
    /**
     * $watch_second, $ad_duration and $ad_id stay 0 unless set, and the report cannot tell that
     * default apart from a real zero.
     */
    private int $watch_second;
    private int $ad_duration;
    private int $ad_id;
    private String $event;

    /**
     * The setters return nothing, so each field is set in its own statement and calls cannot be
     * chained.
     */
    public void set$ad_direction(int $ad_direction) {
        this.$ad_direction = $ad_direction;
    }

    public void set$screen_width(int $screen_width) {
        this.$screen_width = $screen_width;
    }

    public void set$screen_height(int $screen_height) {
        this.$screen_height = $screen_height;
    }

    public void set$lib(String $lib) {
        this.$lib = $lib;
    }

    public void set$lib_method(String $lib_method) {
        this.$lib_method = $lib_method;
    }

    public void set$lib_version(String $lib_version) {
        this.$lib_version = $lib_version;
    }

    public void set$app_version(String $app_version) {
        this.$app_version = $app_version;
    }

    public void set$timestamp(long $timestamp) {
        this.$timestamp = $timestamp;
    }

    public void set$timezone_offset(int $timezone_offset) {
        this.$timezone_offset = $timezone_offset;
    }

    public void set$os(String $os) {
        this.$os = $os;
    }

    public void set$os_version(String $os_version) {
        this.$os_version = $os_version;
    }

    public void set$wifi(int $wifi) {
        this.$wifi = $wifi;
    }

    public void set$network_type(String $network_type) {
        this.$network_type = $network_type;
    }

    public void set$is_first_day(int $is_first_day) {
        this.$is_first_day = $is_first_day;
    }

    public void set$is_login_id(int $is_login_id) {
        this.$is_login_id = $is_login_id;
    }

    public void set$device_id(String $device_id) {
        this.$device_id = $device_id;
    }

    public void set$manufacturer(String $manufacturer) {
        this.$manufacturer = $manufacturer;
    }

    public void set$model(String $model) {
        this.$model = $model;
    }

    public void set$add_time(long $add_time) {
        this.$add_time = $add_time;
    }

    public void set$browser(String $browser) {
        this.$browser = $browser;
    }

    public void set$browser_version(String $browser_version) {
        this.$browser_version = $browser_version;
    }

    public void set$carrier(String $carrier) {
        this.$carrier = $carrier;
    }

    public void set$watch_second(int $watch_second) {
        this.$watch_second = $watch_second;
    }

    public void set$ad_duration(int $ad_duration) {
        this.$ad_duration = $ad_duration;
    }

    public void set$ad_id(int $ad_id) {
        this.$ad_id = $ad_id;
    }

    public void set$event(String $event) {
        this.$event = $event;
    }
}
