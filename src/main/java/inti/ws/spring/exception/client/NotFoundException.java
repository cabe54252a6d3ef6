/*
 * Unchecked, so handlers can throw it freely; Spring turns it into a 404 response through its
 * ResponseStatus annotation, keeping the given message.
 */
package inti.ws.spring.exception.client;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Answers the request with 404 Not Found.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
