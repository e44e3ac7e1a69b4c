/*
 * Pairs a message with its arguments; the static accessors give other classes in the package read
 * access to both private fields.
 */
package com.apptimize;

class MessageWithArgs {
    private String message;
    private Object[] args;
    public MessageWithArgs(String msg, Object[] args)
    {
        message = msg;
        this.args = args;
    }

    static String _access$100(MessageWithArgs messageWithArgs) {
        return messageWithArgs.message;
    }

    static Object[] _access$200(MessageWithArgs messageWithArgs) {
        return messageWithArgs.args;
    }
}
