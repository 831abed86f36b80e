/*
 * Three fill-order constants, used as the fill type of HddGroup and StagingConfiguration.
 */
package dto;

public enum HddFillType {
    LOWEST_FIRST,
    HIGHEST_FIRST,
    CYCLE
}
