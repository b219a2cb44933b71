/*
 * Holds one shared StorageFactory whose static Properties feed a single CosStorage, built lazily
 * on the first getCosStorage call; properties must be filled before that call, since later changes
 * never reach the built instance.
 */
package com.zallevel.file.storage.core;

import java.util.Properties;

public class StorageFactory {

    private static Properties prop = new Properties();

    private static StorageFactory storageFactory = new StorageFactory();


    private CosStorage cosStorage;


    public static Properties getProperties() {
        return prop;
    }


    public synchronized CosStorage getCosStorage() {
        if (null == cosStorage) {
            cosStorage = new CosStorage(getProperties());
        }
        return cosStorage;
    }


    public static StorageFactory getInstance() {
        return storageFactory;
    }
}
