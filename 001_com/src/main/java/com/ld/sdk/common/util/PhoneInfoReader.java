/*
 * Reads key values from one phoneinfo text file on the device and turns its pool field into an int
 * type code or a yes/no match against one fixed code. Every lookup goes through readFieldValue,
 * which opens the file afresh, scans it line by line and returns the first line matching
 * key=value, a JSON-style quoted key, or key: value. A missing file, an unreadable file, an I/O
 * error or an absent key all yield null. Only isPoolValue10004 caches its answer, in a static
 * field that clearCache resets; the other methods reread the file on every call.
 */
package com.ld.sdk.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * phoneinfo 文件读取工具类
 * 用于从文件 /data/.phoneinfo_file 中读取字段值
 */
public class PhoneInfoReader {
    private static final String TAG = "PhoneInfoReader";
    
    /** 文件路径：phoneinfo */
    private static final String PHONEINFO_FILE_PATH = "/data/.phoneinfo_file";
    
    /** 雷电云标识 */
    private static final String LEIDIANYUN = "0";
    
    /** 小地云标识 */
    private static final String XIAODIYUN = "10002";
    
    /** 目标池值 */
    private static final String TARGET_POOL_VALUE = "10004";
    
    /** 雷电圈标识 */
    private static final String INIT_PARAM_GAME = "game";
    
    /** 缓存结果，用于优化多次调用 */
    private static Boolean cachedIsPoolValue10004 = null;

    /**
     * 判断 phoneinfo 文件中的 pool 值是否等于 10004
     * 使用缓存，只读取一次文件
     * 
     * @return 如果 pool 值等于 10004 返回true，否则返回false
     */
    public static boolean isPoolValue10004() {
        // 优化：如果已经读取过，直接返回缓存结果
        if (cachedIsPoolValue10004 != null) {
            // A cached false is returned here too, including one stored after a failed read, so a
            // file that appears later is not seen until clearCache runs.
            return cachedIsPoolValue10004;
        }
        
        // A null pool value falls through to cache and return false, the same outcome as a read
        // exception.
        try {
            String poolValue = readPoolValue();
            if (poolValue != null) {
                // Exact string comparison on the trimmed value, so 010004 or 10004.0 does not
                // match.
                boolean result = TARGET_POOL_VALUE.equals(poolValue);
                Log.d(TAG, "读取到 pool 值: " + poolValue + ", 是否等于 " + TARGET_POOL_VALUE + ": " + result);
                // 缓存结果
                cachedIsPoolValue10004 = result;
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "读取 phoneinfo 文件失败", e);
        }
        
        // 缓存失败结果
        cachedIsPoolValue10004 = false;
        return false;
    }
    /**
     * 获取云手机的类型
     * 0 代表着雷电云
     * @return  返回云手机的类型
     */
    public static  int getYunPhoneType(){
        // The empty default only matters on the catch path; readPoolValue overwrites it, possibly
        // with null.
        String poolValue = "";
        try {
            poolValue = readPoolValue();

            //初始化配置文件中先判断配置文件
            if(poolValue.equals(XIAODIYUN) && isLeiDianQuanByInitParam()){
                // When pool equals the 10002 code and initParam reads game, ignoring case, the
                // type is reported as -1, the same value used for failure.
                return -1;
            }

            // Example: pool=10004 returns 10004. A null pool makes the equals call above throw,
            // and a non-numeric pool makes parseInt throw; both land in the catch and give -1.
            return Integer.parseInt(poolValue);
        } catch (Throwable e) {
            Log.e(TAG, "读取 phoneinfo 文件失败", e);
        }
        return -1;
    }

    /**
     * 清除缓存（如果需要重新读取）
     */
    public static void clearCache() {
        // Resets only the pool-match cache; getYunPhoneType and the initParam checks never cache.
        cachedIsPoolValue10004 = null;
    }

    /**
     * 读取文件中第一个 "pool" 字段的值
     * 支持格式：pool=10002 或 "pool": "10002" 或 pool: 10002
     * 
     * @return pool 字段的值，如果未找到则返回 null
     */
    public static String readPoolValue() {
        return readFieldValue("pool");
    }
    /**
     * 读取文件中第一个 "initParam" 字段的值
     * 
     * @return initParam 字段的值，如果未找到则返回 null
     */
    public static String readInitParamValue() {
        return readFieldValue("initParam");
    }

    public static boolean isLeiDianQuanByInitParam(){
        String initParam = readInitParamValue();
        // Rereads the file on each call; true only when initParam, once trimmed, equals game
        // ignoring case, and false when the key is absent.
        return initParam != null && initParam.trim().equalsIgnoreCase(INIT_PARAM_GAME);
    }

    public static boolean isXiaoDiYunByInitParam(){
        String initParam = readInitParamValue();
        // True only when the initParam key exists with a blank value, such as initParam= on its
        // own; a missing key gives false.
        return initParam != null && initParam.trim().isEmpty();
    }
    /**
     * 读取文件中第一个指定字段的值
     * 支持格式：fieldName=value、"fieldName": "value"（JSON）、fieldName: value（YAML）
     * 
     * @param fieldName 要查找的字段名
     * @return 字段的值，如果未找到则返回 null
     */
    private static String readFieldValue(String fieldName) {
        File file = new File(PHONEINFO_FILE_PATH);
        if (!file.exists()) {
            Log.w(TAG, "文件不存在: " + PHONEINFO_FILE_PATH);
            return null;
        }

        if (!file.canRead()) {
            Log.w(TAG, "文件不可读: " + PHONEINFO_FILE_PATH + " (可能需要 root 权限或系统权限)");
            return null;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8));

            String line;
            // Lines are tested in order and the first match of any of the three forms wins, so
            // later duplicates of the same key are ignored.
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // 匹配 fieldName=value 格式
                if (line.startsWith(fieldName + "=")) {
                    String value = line.substring((fieldName + "=").length()).trim();
                    // 去除可能存在的引号
                    value = trimWrappingQuotes(value);
                    Log.d(TAG, "找到 " + fieldName + " 值: " + value);
                    return value;
                }

                // 匹配 "fieldName" : "value" 格式（JSON）
                String jsonFieldKey = "\"" + fieldName + "\"";
                // Checked on every line and anywhere within it, so a quoted key inside a longer
                // JSON line also matches; the colon search starts at the key, so earlier colons on
                // the line are skipped.
                int jsonKeyIdx = line.indexOf(jsonFieldKey);
                if (jsonKeyIdx >= 0) {
                    int colon = line.indexOf(":", jsonKeyIdx);
                    if (colon >= 0) {
                        int start = colon + 1;
                        // Trace for "pool": "10004", : start skips the space and opening quote
                        // after the colon, and end stops at the closing quote, giving 10004. An
                        // unquoted number stops at the comma or closing brace instead.
                        while (start < line.length()
                                && (line.charAt(start) == ' ' || line.charAt(start) == '"' || line.charAt(start) == '\'')) {
                            start++;
                        }
                        int end = start;
                        while (end < line.length()
                                && line.charAt(end) != '"'
                                && line.charAt(end) != '\''
                                && line.charAt(end) != ','
                                && line.charAt(end) != '}') {
                            end++;
                        }
                        // For "pool": "" start runs past both quotes to the line end, so an empty
                        // string is returned, not null.
                        String value = line.substring(start, end).trim();
                        Log.d(TAG, "找到 " + fieldName + " 值 (JSON格式): " + value);
                        return value;
                    }
                }

                // 匹配 fieldName: value 格式（YAML）
                if (line.startsWith(fieldName + ":")) {
                    // Reached only when the line holds no quoted key; pool: '10002' becomes 10002
                    // after trimWrappingQuotes.
                    String value = line.substring((fieldName + ":").length()).trim();
                    // 去除可能存在的引号
                    value = trimWrappingQuotes(value);
                    Log.d(TAG, "找到 " + fieldName + " 值 (YAML格式): " + value);
                    return value;
                }
            }

            Log.w(TAG, "未找到 " + fieldName + " 字段");
            return null;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件未找到: " + PHONEINFO_FILE_PATH, e);
        } catch (IOException e) {
            Log.e(TAG, "读取文件失败: " + PHONEINFO_FILE_PATH, e);
        } catch (SecurityException e) {
            Log.e(TAG, "权限不足，无法读取文件: " + PHONEINFO_FILE_PATH, e);
        } finally {
            // Closing in finally covers the early returns inside the loop as well as the catch
            // paths.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流失败", e);
                }
            }
        }
        return null;
    }

    /** 去掉值两侧成对的双引号或单引号 */
    private static String trimWrappingQuotes(String value) {
        // A value of one character, such as a lone quote mark, is returned unchanged. Quotes are
        // removed only when both ends carry the same kind, so "10002' stays as it is.
        if (value == null || value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * 读取文件全部内容
     * 
     * @return 文件内容，如果读取失败则返回 null
     */
    public static String readFullContent() {
        File file = new File(PHONEINFO_FILE_PATH);
        if (!file.exists() || !file.canRead()) {
            return null;
        }

        BufferedReader reader = null;
        StringBuilder content = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with \n, so the result always ends with a newline and CRLF
                // endings become LF; an empty file gives an empty string, not null.
                content.append(line).append("\n");
            }

            return content.toString();

        } catch (Exception e) {
            Log.e(TAG, "读取文件内容失败", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "关闭文件流失败", e);
                }
            }
        }
        return null;
    }

    /**
     * 检查文件是否可访问
     * 
     * @return 文件是否存在且可读
     */
    public static boolean isFileAccessible() {
        // Reports the same two conditions readFieldValue tests first, logging each, without
        // opening the file.
        File file = new File(PHONEINFO_FILE_PATH);
        boolean exists = file.exists();
        boolean canRead = file.canRead();
        Log.d(TAG, "文件路径: " + PHONEINFO_FILE_PATH);
        Log.d(TAG, "文件存在: " + exists);
        Log.d(TAG, "文件可读: " + canRead);
        return exists && canRead;
    }
}
