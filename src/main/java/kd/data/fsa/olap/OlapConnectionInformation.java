/*
 * Serializable holder for the four strings used to reach a multidimensional database: user name,
 * password, address and a connection serial, all null until set and never checked.
 */
package kd.data.fsa.olap;

import java.io.Serializable;

/**
 * 多维数据库连接信息
 */
public class OlapConnectionInformation implements Serializable {
    private String username;
    private String password;
    private String address;
    /**
     * An opaque string here; nothing in this class builds or parses it.
     */
    private String connectSerial;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConnectSerial() {
        return connectSerial;
    }

    public void setConnectSerial(String connectSerial) {
        this.connectSerial = connectSerial;
    }
}
