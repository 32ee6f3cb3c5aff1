/*
 * Immutable record of a product's name, numeric id and serial number, with an optional device
 * name, brand, model and app name.
 */
package com.belleria.sportmanager.ble;

public class ProductInfo {

  public final String name;
  public final int id;
  public final long sn;
  public final String deviceName;
  public final String brand;
  public final String model;
  public final String appName;

  public ProductInfo(String name, int id, long sn, String deviceName, String brand,
                     String model, String appName) {
    this.name = name;
    this.id = id;
    this.sn = sn;
    this.deviceName = deviceName;
    this.brand = brand;
    this.model = model;
    this.appName = appName;
  }

  /**
   * Short form for when only the name, id and serial are known; the other four fields are left
   * null.
   */
  public ProductInfo(String name, int id, long sn) {
    this.name = name;
    this.id = id;
    this.sn = sn;
    deviceName = null;
    brand = null;
    model = null;
    appName = null;
  }
}
