/*
 * Plain fields for one game: id, name, download link, images, size in bytes.
 */
package com.ld.sdk.account.api.result;

/**
 * 雷电圈中的游戏信息
 */
public class GameInfoBean {
    public int id;
    public String gamename;
    public String app_download_url;
    public String game_slt_url; // 图标
    public String app_img_url_1;
    public String video_ad_img_url;
    public long game_size; // 字节
}
