/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.seltetor.models;

public class BrandingItem {
}
