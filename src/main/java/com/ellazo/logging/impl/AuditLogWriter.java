package com.ellazo.logging.impl;

import com.ellazo.logging.LogWriter;
import com.ellazo.logging.util.FormatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AuditLogWriter extends LogWriter {

	// 로그 파일 이름의 앞부분 (파일 이름은 nameHeader + 날짜 + nameTailer)
	private String nameHeader = null;

	// 로그 파일 이름의 뒷부분
	private String nameTailer = null;

	// 로그 파일이 생성될 디렉토리
	private String directory = null;

	// 자동으로 flush 수행여부
	private boolean isAutoFlush = false;

	// 출력될 포맷을 지시하는 포맷터
	private FormatUtils formater = null;

	// 로그 파일 출력 writer
	private PrintWriter writer = null;

	// 작업일자(yyyymmdd)
	private String today = null;

	// 파일 이름의 날짜 부분에 사용할 simpleDateFormatter
	private SimpleDateFormat dateFormatter = null;

	private SimpleDateFormat timeFormatter = null;

	// 생성자
	public AuditLogWriter() {
		this.nameHeader = null;
		this.nameTailer = null;
		this.directory = null;
		this.isAutoFlush = true;
		this.formater = null;
		this.writer = null;
		this.today = null;
		this.dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		this.timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
	}

	// 날찌를 확인하여 날짜가 변경되면 PrintWriter를 다시 생성한다.
	private void checkDate() {
		// The date pattern can be replaced in innerInit, so the file rolls whenever the formatted
		// string changes, not only at midnight.
		String curDate = dateFormatter.format(new Date());
		// On the first write today is null, so the file is always opened then.
		if (curDate.equals(today)) {
			return;
		} else {
			try {
				if (writer != null) {
					try {
						// Failures on close are ignored so that a broken old stream never stops
						// the new file from opening.
						writer.close();
					} catch (Exception e) {
					}
					writer = null;
				}

				today = curDate;
				String datePattern = nameHeader + today + nameTailer;

				// The file is opened in append mode, so a restart on the same day keeps earlier
				// lines; e.g. prefix "audit_", date 20240101 and suffix ".log" give
				// dir/audit_20240101.log.
				writer = new PrintWriter(
						new OutputStreamWriter(
								new FileOutputStream(directory + File.separator
										+ datePattern, true)), isAutoFlush);
			} catch (Exception e) {
				// 방어로직- 파일을 여는 데 실패하면 화면에 출력한다.
				writer = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(System.out)), true);
				writer.println("[LoggerWriter]로그 파일을 열 수 없습니다.(원인: "
						+ e.getMessage() + ")");
				writer.println("[LoggerWriter]로그가 콘솔로 출력됩니다.");
			}
		}
	}

	@Override
	protected void innerClose() {
		// writer is only created on the first write, so it may still be null here.
		if (writer != null) {
			writer.close();
		}
	}

	@Override
	protected void innerFlush() {
		writer.flush();
	}

	@Override
	protected void innerInit(Map parameter) {
		try {
			// 속성을 저장할 변수를 모두 채운다.
			directory = (String) parameter.get("dir");
			nameHeader = (String) parameter.get("prefix");
			nameTailer = (String) parameter.get("suffix");
			// A missing or non-"true" autoflush value turns autoflush off, overriding the
			// constructor's true.
			isAutoFlush = new Boolean((String) parameter.get("autoflush"))
					.booleanValue();

			// 아래는 simpleDateFormat의 패턴이 적성되어 있을때 적용되는 로직
			String sdfStr = (String) parameter.get("format");

			if ((sdfStr != null) && (sdfStr.length() > 0) ) {
				dateFormatter = new SimpleDateFormat(sdfStr, Locale.KOREA);
			}

			String messageFormatStr = (String) parameter.get("MessageFormat");
			// Unlike ConsoleWriter's default, this format has no %n, so lines are only separated
			// if the configured format adds one.
			formater = new FormatUtils(messageFormatStr != null ? messageFormatStr
					: "[%p][%d{HH:mm:ss}][%t] %m");

		} catch (Exception e) {
			e.printStackTrace();
			throw new java.lang.IllegalArgumentException(e.getMessage());
		}

	}

	@Override
	protected synchronized void innerWrite(int priority, String message) {
		
		// The date must be checked before every write so each entry lands in the file for its own
		// day.
		checkDate();

		formater.write(writer, priority, message);
		writer.flush();
	}
}
