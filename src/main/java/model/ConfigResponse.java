package model;

/**
 * The answer of the API's get-config, parsed by Gson; a field the answer leaves out is null.
 */
public class ConfigResponse {
    public String default_link;
    public String api_host2;
    public String api_host3;
    public String proxy;
    public String proxy_auth;
    public String proxy_user;
    public String proxy_password;
}
