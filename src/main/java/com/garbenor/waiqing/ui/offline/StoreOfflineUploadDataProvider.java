package com.garbenor.waiqing.ui.offline;

/**
 * The store inspections made offline (funs 25 and 27): each kept inspection is one store of the
 * plan, read as a Record by its pat_cli_id.
 */
public class StoreOfflineUploadDataProvider extends OfflineUploadDataProvider {
}
