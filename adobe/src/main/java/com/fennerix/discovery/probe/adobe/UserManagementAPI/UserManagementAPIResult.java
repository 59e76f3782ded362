package com.fennerix.discovery.probe.adobe.UserManagementAPI;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.logging.Logger;

import java.io.IOException;

import okhttp3.Response;

/**
 * This class handles the responses sent by Adobe. Adobe sends back either a
 * Success or Failure response types. So this holds either a success type or a
 * failure type.
 * <p>
 * If the data type in the reply could not be parsed it is logged and left empty
 * 
 *
 */
public class UserManagementAPIResult<S> implements PrettyError {

	private int code;
	private S successData;
	private PrettyError failureData;

	private UserManagementAPIResult() {

	}

	/**
	 * This depends only on whether success data is present, not on the HTTP code. A 2xx reply
	 * whose body could not be mapped counts as unsuccessful.
	 */
	public boolean isSuccessful() {

		if (successData != null) {
			return true;
		} else {
			return false;
		}
	}

	public S getSuccessData() {
		return this.successData;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Code 200 wins over any failure data. An empty result has code 0 and no failure data, so it
	 * gives the fallback message.
	 */
	@Override
	public String prettyError() {
		String error = "Could not generate error message";
		if (code == 200) {
			error = "There was no error, code: 200";
		} else if (failureData != null) {
			error = failureData.prettyError();
		}

		return error;
	}

	// Copies the code and failure data with a different success data
	public <T> UserManagementAPIResult<T> switchSuccessData(T data) {
		UserManagementAPIResult<T> newObject = new UserManagementAPIResult<T>();
		newObject.code = this.code;
		newObject.failureData = this.failureData;
		newObject.successData = data;

		return newObject;
	}

	public static <S> UserManagementAPIResult<S> empty() {
		return new UserManagementAPIResult<S>();
	}

	/**
	 * For replies whose failure body has the same shape as the success body, one class parses
	 * both.
	 */
	public static <S extends PrettyError> UserManagementAPIResult<S> toUMAPIResult(
			Response response, Class<S> classType, ObjectMapper mapper, Logger log
			) throws IOException {
		return toUMAPIResult(response, classType, classType, mapper, log);
	}

	public static <S,E extends PrettyError> UserManagementAPIResult<S> toUMAPIResult(
			Response response,
			Class<S> successType,
			Class<E> failType,
			ObjectMapper mapper,
			Logger log) throws IOException {

		UserManagementAPIResult<S> result = new UserManagementAPIResult<S>();
		result.code = response.code();

		// Any 2xx code counts as success. Only one of the two data fields is set, and it stays
		// null if the body cannot be mapped.
		if (response.isSuccessful()) {
			result.successData = mapValues(response, successType, mapper, log);
		} else {
			result.failureData = mapValues(response, failType, mapper, log);
		}

		return result;
	}
	
	/**
	 * getCanonicalName is null for local and anonymous classes, so the log message then shows an
	 * empty name.
	 */
	private static <T> String getCanonicalName(Class<T> type) {
		if (type.getCanonicalName() != null) {
			return type.getCanonicalName();
		} else {
			return "";
		}
	}

	/**
	 * Reads the body once and always closes the response. JSON errors are logged and give null,
	 * while other IOExceptions propagate after the close.
	 */
	private static <T> T mapValues(Response response, Class<T> classType,
			ObjectMapper mapper, Logger log) throws IOException {
		try {
			return mapper.readValue(response.body().string(), classType);
		} catch (JsonMappingException exception) {
			log.debug("Could not map JSON to " + getCanonicalName(classType), exception);
			return null;
		} catch (JsonProcessingException exception) {
			log.debug("Could not process the Json when building " + getCanonicalName(classType), exception);
			return null;
		} finally {
			response.close();
		}
	}

}
