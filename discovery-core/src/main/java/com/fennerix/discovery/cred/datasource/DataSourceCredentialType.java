package com.fennerix.discovery.cred.datasource;

/**
 * A kind of credential that data source credentials can be made for.
 */
public class DataSourceCredentialType {
}
