package com.almenia.sopa.calllog;

import com.almenia.sopa.Utils;
import com.almenia.sopa.data.RepositoryException;
import com.almenia.sopa.data.yaml.CallLog;

import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CallLogService {
  private static final Logger log = Logger.getLogger(CallLogService.class.getName());

  /// Reads call logs of step at `stepPath`
  ///
  /// Unreadable call logs are skipped, the ones read properly are returned.
  ///
  /// If the repository fails, it alerts the user and returns `null`.
  public static Map<Path, CallLog> readAll(Path stepPath) {
    try {
      return CallLogRepository.getAll(stepPath);
    } catch (RepositoryException readOrParseErr) {
      log.log(Level.SEVERE, "Cannot read call log for step %s.".formatted(stepPath), readOrParseErr);
      Utils.alert("Fallo de fichero", "No se ha podido leer las respuestas del paso:\n%s".formatted(stepPath), readOrParseErr.getMessage());
    }
    return null;
  }

  /// Returns latest call log of step at `stepPath`, or `null` if there is none or the repository fails
  public static CallLog readLatest(Path stepPath) {
    try {
      return CallLogRepository.getLatest(stepPath);
    } catch (RepositoryException readErr) {
      // Only logged, without an alert, since a missing latest log is a normal state for a step.
      log.log(Level.WARNING, "Cannot read latest call log for step %s.".formatted(stepPath), readErr);
    }
    return null;
  }

  /// Reads [CallLog] at `callLogPath` and returns it.
  ///
  /// In case of failure, it alerts the user and returns `null`.
  public static CallLog read(Path callLogPath) {
    try {
      return CallLogRepository.get(callLogPath);
    } catch (RepositoryException readOrParseErr) {
      log.log(Level.SEVERE, "Cannot read call logs for step %s.".formatted(callLogPath), readOrParseErr);
      Utils.alert("Fallo de fichero", "No se ha podido leer las respuesta:\n%s".formatted(callLogPath), readOrParseErr.getMessage());
    }
    return null;
  }

  /// Saves `callLog` into the call logs of step at `stepPath`, triggers listeners.
  ///
  /// Alerts user on failure.
  public static void save(Path stepPath, CallLog callLog) {
    try {
      // The repository also prunes old logs and triggers monitors; failures in pruning are logged
      // there and never reach this catch.
      CallLogRepository.write(stepPath, callLog);
    } catch (RepositoryException writeOrSerializeError) {
      log.log(Level.SEVERE, "Cannot write call log log for step %s.".formatted(stepPath), writeOrSerializeError);
      Utils.alert("Fallo de fichero", "No se ha podido guardar la respuestas del paso:\n%s".formatted(stepPath), writeOrSerializeError.getMessage());
    }
  }

  /// Deletes call log at `callLogPath`
  ///
  /// Failures are only logged.
  public static void delete(Path callLogPath) {
    try {
      // The argument is the call log file itself, passed straight to the repository; a missing
      // file is not an error.
      CallLogRepository.delete(callLogPath);
    } catch (RepositoryException readWriteParseError) {
      log.log(Level.SEVERE, "Cannot delete log %s.".formatted(callLogPath), readWriteParseError);
    }
  }
}
