package com.dorterix.nanopage.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes of the stock list since a version: drop all, drop some codes, add some stocks.
 */
public class StockUpdateInfo {
	public String version = null;
	public boolean shouldDeleteAll = false;
	public List<String> deleteStocks = new ArrayList<String>();
	public List<Stock> addStocks = new ArrayList<Stock>();
}
