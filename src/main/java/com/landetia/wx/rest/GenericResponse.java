package com.landetia.wx.rest;

/**
 * The answer of a REST service: an HTTP-style status, the entity (null when there is none) and a message.
 */
public class GenericResponse<T> {

    private final int status;
    private final T entity;
    private final String message;

    public GenericResponse(int status, T entity, String message) {
        this.status = status;
        this.entity = entity;
        this.message = message;
    }

    public boolean isOk() {
        return status >= 200 && status < 300;
    }

    public T getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "GenericResponse[status=" + status + ", message=" + message + ']';
    }
}
