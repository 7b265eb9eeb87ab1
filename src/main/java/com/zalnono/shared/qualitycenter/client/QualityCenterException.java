package com.zalnono.shared.qualitycenter.client;

/**
 * The ALM server could not be reached, or its answer could not be read.
 */
public class QualityCenterException extends Exception {

	private static final long serialVersionUID = 1L;

	public QualityCenterException(String message, Throwable cause) {
		super(message, cause);
	}
}
