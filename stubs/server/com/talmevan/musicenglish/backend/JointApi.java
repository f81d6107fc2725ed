/* Part of the backend replacement (see Backend.java): Joint users, buddies and chats. */
package com.talmevan.musicenglish.backend;

final class JointApi {
    private JointApi() {
    }

    static void register() {
        Backend.register("check_for_new_joint", call -> Backend.Reply.text("0"));
    }
}
