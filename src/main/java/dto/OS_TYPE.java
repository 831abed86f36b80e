/*
 * Defines four fixed operating-system categories, including a separate UNKNOWN constant.
 */
package dto;

public enum OS_TYPE {
    LINUX, WINDOWS, MAC, UNKNOWN
}
