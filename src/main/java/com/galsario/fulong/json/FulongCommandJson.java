package com.galsario.fulong.json;

/**
 * Holder for the "commands" object of an API reply, kept on the session. The reply's commands
 * carry nothing the client reads yet, so it has no fields.
 */
public class FulongCommandJson {
}
