/*
 * Builds the MongoClient from the server list, username and password that supply reads from the
 * brewery's Configuration, and reports itself as a singleton. createMongo parses each
 * comma-separated server into a ServerAddress. It adds a credential against the "admin" database
 * only when a non-empty username is given.
 */
package com.zenretor.mongo;

import com.zenretor.Configuration;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Supplier;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoClientSupplier implements Supplier {

    @Override
    public Object supply(Brewery brewery) {
        Configuration configuration = brewery.get(Configuration.class);
        String commaSeparatedDbServerList = configuration.getDatabaseServers();
        String username = configuration.getDatabaseUsername();
        String password = configuration.getDatabasePassword();
        return createMongo(commaSeparatedDbServerList, username, password);
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    protected static MongoClient createMongo(String commaSeparatedDbServerList, String username, String password) {
        List<ServerAddress> seeds = new ArrayList<>();
        // Entries are not trimmed, so "a:27017, b" passes " b" with its leading space. A null
        // server list throws NullPointerException here.
        for (String server : commaSeparatedDbServerList.split(",")) {
            try {
                ServerAddress serverAddress = new ServerAddress(server);
                seeds.add(serverAddress);
            } catch (IllegalArgumentException|MongoException e) {
                // Any bad entry is wrapped in an unchecked exception, so one malformed server
                // fails the whole supply.
                throw new RuntimeException(e);
            }
        }

        List<MongoCredential> credentials = new ArrayList<>();
        // A null password becomes a null char array rather than an empty one. It is still used
        // when a username is present.
        char[] passwordChars = password != null ? password.toCharArray() : null;
        if (username != null && !"".equals(username)) {
            MongoCredential credential = MongoCredential.createCredential(username, "admin", passwordChars);
            credentials.add(credential);
        }

        // Without a username the client is created unauthenticated, from the seed list alone.
        if (credentials.isEmpty()) {
            return new MongoClient(seeds);
        } else {
            return new MongoClient(seeds, credentials);
        }
    }

    /**
     * Case-insensitive substring match against two fixed host markers. A null server throws
     * NullPointerException.
     */
    public static boolean isProductionServer(String server) {
        return server.toLowerCase().contains("workflow-host.example")
                || server.toLowerCase().contains("192.168.82.8");
    }
}
