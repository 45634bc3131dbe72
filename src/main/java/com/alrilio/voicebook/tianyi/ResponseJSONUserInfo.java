/*
 * Entity for the user-info reply, with names that follow its JSON keys. getUser unwraps
 * response.user and returns null when the reply carried no response object.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 用户信息应答：{"response":{"user":{...}}}
 */
public class ResponseJSONUserInfo {
    private Response response;

    public User getUser() {
        return response == null ? null : response.getUser();
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }
    }
}
