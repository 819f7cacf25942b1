/*
 * Builds a UserProperties message from the current env id, user id and identity plus the caller's
 * map, and sends it in the background through AppState. The user fields are read when the message
 * is built, so properties built before a later identify or reset keep the earlier user. A null map
 * throws IllegalArgumentException.
 */
package com.briravik.android.internal;

import com.briravik.__shaded__.com.google.protobuf.Empty;
import com.briravik.android.core.ProtobufRequestSender;

import java.util.Map;

public class UserPropertiesManager {

    private final AppState appState;

    public UserPropertiesManager(AppState appState) {
        this.appState = appState;
    }

    public UserPropertiesProtos.UserProperties createUserPropertiesFromMap(
            Map<String, String> properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Null user properties provided.");
        }
        EventProtos.UserInfo user = appState.getUserInfo();
        return UserPropertiesProtos.UserProperties.newBuilder()
                .setEnvId(appState.getEnvId())
                .setUserId(user.getId().getValue())
                .setIdentity(user.getIdentity())
                .putAllProperties(properties)
                .build();
    }

    public void sendProperties(UserPropertiesProtos.UserProperties properties,
            ProtobufRequestSender<UserPropertiesProtos.UserProperties, Empty> sender) {
        appState.sendInBackground(sender, properties);
    }
}
