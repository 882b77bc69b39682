package com.selrobex.collections.drasator;

public final class DrasatorServerAddress {
	
    public static int SNARL_PORT = 5820;
    public static int HTTP_PORT = 5822;
    
    final String _protocol;
    final String _host;
    final int _port;
    final String _fullAddress;

    public DrasatorServerAddress(){
        this( defaultHost() );
    }

    public DrasatorServerAddress(String host) {
        // With a host such as "db:7000" this passes the default port 5820, which differs from
        // 7000, so the three-argument constructor throws.
        this( defaultProtocol(), host, defaultPort() );
    }
    
    public DrasatorServerAddress(String protocol, String host) {
        // The port is read from the host, so "db:7000" yields 7000 and the later suffix check
        // passes; without a colon the default port is used.
        this(protocol, host, host == null ? defaultPort() : DrasatorServerAddress.getPortFromHost(host));
    }

    public DrasatorServerAddress(String protocol, String host, int port) {
        if(host==null || host.length()==0){
            host = defaultHost();
        }
        
        if(protocol==null || protocol.length()==0){
        	protocol = defaultProtocol();
        }
        
        host = host.trim();
        protocol = protocol.trim();

        int idx = host.indexOf( ":" );

        // Requiring idx > 0 means a leading colon, as in ":80", is not parsed as a port;
        // non-numeric text after the colon throws NumberFormatException.
        if ( idx > 0 ){
            int port2 = Integer.parseInt( host.substring(idx + 1) );
            host = host.substring(0 , idx).trim();
            
            if ( port != port2 ) {
                throw new IllegalArgumentException("can't specify port in construct and via host");
            }
        }

        // 0xffff is 65535, the upper bound of the allowed port range.
        if(port < 0 || port > 0xffff){
            throw new IllegalArgumentException( "port is out of valid range" );
        }
        
        _protocol = protocol;
        _port = port;
        _host = host + ":" + _port;
        _fullAddress = _protocol + "://" + _host;
    }

    public boolean sameHost(String host) {
        // A host without a port is compared using the default port, so "db" matches only an
        // address on 5820; the comparison ignores case.
        int idx = host.indexOf(":");
        int port = DrasatorServerAddress.defaultPort();
        if (idx > 0) {
            port = Integer.parseInt( host.substring(idx + 1) );
            host = host.substring( 0 , idx );
        }

        // _host already carries the port suffix
        return (getPort() == port) && (_host.equalsIgnoreCase(host + ":" + port));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DrasatorServerAddress) {
            DrasatorServerAddress a = (DrasatorServerAddress) other;
            return (a._protocol.equals(this._protocol)) &&
                    (a._port == this._port) &&
                    (a._host.equals(_host));
        }
        else if (other instanceof String) {
            return _fullAddress.equals(other.toString());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return _host.hashCode() + _port;
    }

    /**
     * Gets the _protocol part of this address.
     */
    public String getProtocol() {
        return _protocol;
    }
    
    /**
     * Gets the host part of this address, including the port.
     */
    public String getHost() {
        return _host;
    }

    /**
     * Gets the port part of this address.
     */
    public int getPort() {
        return _port;
    }

    @Override
    public String toString() {
        return _fullAddress;
    }
    

    //////////////////////////////////////////////////////////////////////
    //                                                                  //
    //                           statics                                //
    //                                                                  //
    //////////////////////////////////////////////////////////////////////

    public static String defaultProtocol(){
        return "snarl";
    }
    
    public static int getPortFromHost(String theHost){
        // Uses the same colon rule as the constructor, falling back to 5820 when no port is given.
        int idx = theHost.indexOf(":");
        int parsedPort = defaultPort();
        if (idx > 0) {
        	parsedPort = Integer.parseInt( theHost.substring(idx + 1) );
        }
        
        return parsedPort;
    }
    
    public static String defaultHost(){
        return "127.0.0.1";
    }

    public static int defaultPort() {
        return DrasatorServerAddress.SNARL_PORT;
    }

    public static DrasatorServerAddress getDefault(){
        return new DrasatorServerAddress();
    }
}
