/*
 * Reads and writes Google spreadsheets through the GData spreadsheet feeds service that the
 * constructor builds from an OAuth2 credential. Spreadsheets and worksheets are fetched by id, or
 * by URLs built from feedsUrl, and header rows are read from and written to row 1 of a worksheet's
 * cell feed. appendRowToWorksheet adds a row in two steps: it first inserts a list-feed row filled
 * with a random UUID, then finds that row in the cell feed and overwrites it cell by cell,
 * deleting the placeholder if a later step fails. Most methods pass their failures to
 * handleException, which maps ServiceException subclasses to GoogleException subclasses and always
 * throws.
 */
package com.zenretor.product.integration.google.apis;

import com.zenretor.model.Link;
import com.zenretor.product.integration.google.GoogleSheetsColumn;
import com.zenretor.product.integration.google.exceptions.GoogleAuthorizationException;
import com.zenretor.product.integration.google.exceptions.GoogleDailyLimitExceededException;
import com.zenretor.product.integration.google.exceptions.GoogleException;
import com.zenretor.product.integration.google.exceptions.GoogleInvalidInputException;
import com.zenretor.product.integration.google.exceptions.GoogleServiceException;
import com.zenretor.product.integration.google.exceptions.GoogleServiceUnavailableException;
import com.zenretor.product.integration.google.exceptions.GoogleUnexpectedException;
import com.zenretor.workflow.impl.exceptions.ConflictException;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.model.File;
import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.spreadsheet.CellEntry;
import com.google.gdata.data.spreadsheet.CellFeed;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.NoLongerAvailableException;
import com.google.gdata.util.OAuthProxyException;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.RateLimitExceededException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.ServiceForbiddenException;
import com.google.gdata.util.ServiceUnavailableException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class  GoogleSheetsApi {

    /** Base of the spreadsheet feeds; GoogleDriveService sets it from zenretor.google.spreadsheets.url. */
    public static String feedsUrl = "https://spreadsheets.google.com/feeds";
    /**
     * Single GData client for every request of this instance, set to protocol version 3 with the
     * OAuth2 credential in the constructor.
     */
    private final SpreadsheetService service;
    /**
     * Query that restricts a cell feed to row 1; getHeader appends it to the worksheet's cell feed
     * URL.
     */
    private final String SPREADSHEET_FIRST_ROW = "?min-row=1&max-row=1";
    /**
     * Row index that buildHeader writes header cells into; cell feed rows start at 1.
     */
    private int FIRST_ROW = 1;

    public GoogleSheetsApi(Credential credential) {
        service = new SpreadsheetService("zenretorSpreadSheetIntegration-v1");
        service.setProtocolVersion(SpreadsheetService.Versions.V3);
        service.setOAuth2Credentials(credential);
    }

    public List<SpreadsheetEntry> getSpreadSheetByName(String spreadSheetName) throws IOException, ServiceException {
        // Fetches the private full spreadsheet feed and returns all of its entries as they are;
        // failures are thrown unmapped rather than going through handleException.
        URL SPREADSHEET_URL = new URL(feedsUrl + "/spreadsheets/private/full");
        final SpreadsheetFeed feed = service.getFeed(SPREADSHEET_URL, SpreadsheetFeed.class);
        return feed.getEntries();
    }

    public SpreadsheetEntry getSpreadSheetById(String id) throws GoogleException {
        try {
            // Addresses the spreadsheet as feedsUrl plus /spreadsheets/ plus the id; any failure
            // is thrown as a GoogleException, so null is never returned.
            URL SPREADSHEET_URL = new URL(feedsUrl + "/spreadsheets/" + id);
            return service.getEntry(SPREADSHEET_URL, SpreadsheetEntry.class);
        } catch (ServiceException | IOException e) {
            handleException(e, "Could not fetch the Spreadsheet.");
        }
        return null;
    }

    public List<WorksheetEntry> getWorksheets(String spreadsheetId) throws GoogleException {
        // Needs no null check, because getSpreadSheetById throws rather than returning null.
        SpreadsheetEntry spreadSheet = getSpreadSheetById(spreadsheetId);

        try {
            return spreadSheet.getWorksheets();
        } catch (IOException | ServiceException e) {
            handleException(e, "Could not fetch worksheets from spreadsheet.");
        }

        return null;
    }

    public WorksheetEntry getWorksheetById(String spreadsheetId, String worksheetId) throws GoogleException {
        String worksheetUrl = buildResourceUrl(spreadsheetId, worksheetId);

        try {
            WorksheetEntry worksheet = service.getEntry(new URL(worksheetUrl), WorksheetEntry.class);

            return worksheet;
        } catch (IOException | ServiceException e) {
            handleException(e, "Could not get Worksheet !");
        }

        return null;
    }

    public WorksheetEntry getDefaultWorksheet(SpreadsheetEntry spreadsheetEntry) throws GoogleException {
        try {
            return spreadsheetEntry.getDefaultWorksheet();
        } catch (IOException | ServiceException e) {
            handleException(e, "Could not get Worksheet !");
        }

        return null;
    }

    /**
     * Builds a worksheet entry URL. Example: spreadsheet s1 and worksheet w1 give feedsUrl +
     * /worksheets/s1/private/full/w1.
     */
    private String buildResourceUrl(String spreadsheetId, String worksheetId) {
        StringBuilder builder = new StringBuilder();
        builder.append(feedsUrl + "/worksheets/");
        builder.append(spreadsheetId + "/");
        builder.append("private/full/");
        builder.append(worksheetId);
        return builder.toString();
    }

    public List<GoogleSheetsColumn> getHeader(WorksheetEntry worksheet) throws GoogleException {
        CellFeed headerCellFeed = null;
        URL headerCellFeedURL = null;
        try {
            // Appends the first-row query to the worksheet's cell feed URL, so only header cells
            // are fetched; if this fails, handleException throws, so getFirstRow never sees a null
            // feed.
            headerCellFeedURL = new URI(worksheet.getCellFeedUrl().toString() + SPREADSHEET_FIRST_ROW).toURL();
            headerCellFeed = service.getFeed(headerCellFeedURL, CellFeed.class);
        } catch (ServiceException | URISyntaxException | IOException e) {
            handleException(e, "Could not fetch Spreadsheet URL!");
        }
        List<GoogleSheetsColumn> firstRow = getFirstRow(headerCellFeed);
        checkForAtLeastOneSuitableCharacter(firstRow);
        return firstRow;
    }

    private void checkForAtLeastOneSuitableCharacter(List<GoogleSheetsColumn> firstRow) {
        for (GoogleSheetsColumn column : firstRow) {
            // Checks only the first character of each title against an ASCII letter. Example:
            // titles 1, #id and Name pass because of Name, while titles 1 and #id alone, or no
            // header cells at all, end in ConflictException.
            String substring = column.getColumnTitle().substring(0, 1);
            if (substring.matches("[a-zA-Z]")) {
                return;
            }
        }
        throw new ConflictException("The header used in this worksheet is not suitable. Make sure there is at least one letter at the beginning of one of the header columns");
    }

    private List<GoogleSheetsColumn> getFirstRow(CellFeed cellFeed) {
        List<GoogleSheetsColumn> headers = new ArrayList<GoogleSheetsColumn>();
        for (CellEntry cell : cellFeed.getEntries()) {
            // Keeps each cell's sheet column index together with its value, so later writes
            // address a column by its index rather than by its position in this list.
            GoogleSheetsColumn header = new GoogleSheetsColumn(cell.getCell().getCol(), cell.getCell().getValue());
            headers.add(header);
        }
        return headers;
    }

    public List<CellEntry> getLastRowAsCells(WorksheetEntry worksheet) throws GoogleException {

        List<CellEntry> cells = new ArrayList<CellEntry>();
        try {
            // Example: if the last cell of the feed is in row 7, the query becomes
            // ?min-row=7&max-row=7 and the cells of row 7 are returned; an empty worksheet gives
            // row 1.
            int lastRow = getLastRow(worksheet);
            String lastRowSuffix = "?min-row=" + lastRow + "&max-row=" + lastRow;
            URL cellFeedUrl = new URI(worksheet.getCellFeedUrl().toString() + lastRowSuffix).toURL();
            CellFeed feed = service.getFeed(cellFeedUrl, CellFeed.class);
            for (int i = 0; i < feed.getEntries().size(); i++) {
                cells.add(feed.getEntries().get(i));
            }
        } catch (IOException | ServiceException | URISyntaxException e) {
            handleException(e, "Could not get Cellfeed");
        }
        return cells;
    }

    public ListEntry getLastRowAsListEntry(URL listFeedURL) throws GoogleException {
        ListEntry entry = null;

        try {
            ListFeed feed = service.getFeed(listFeedURL, ListFeed.class);
            // Takes the last list-feed entry; an empty feed makes index -1 throw
            // IndexOutOfBoundsException, which is not one of the caught types and so is not
            // mapped.
            entry = (ListEntry) feed.getEntries().get(feed.getEntries().size() - 1);
        } catch (IOException | ServiceException e) {
            handleException(e, "Could not get Listfeed.");
            return null;
        }
        return entry;
    }

    public void buildHeader(String spreadSheetId, String worksheetId, List<GoogleSheetsColumn> googleSheetsColumns) throws GoogleException {
        SpreadsheetEntry spreadSheet = getSpreadSheetById(spreadSheetId);
        WorksheetEntry worksheet = null;
        CellEntry cell = null;

        try {
            // A null worksheetId selects the spreadsheet's default worksheet; otherwise the
            // parameter is reused to hold the full worksheet URL.
            if (worksheetId == null) {
                worksheet = spreadSheet.getDefaultWorksheet();
            } else {
                worksheetId = buildResourceUrl(spreadSheetId, worksheetId);
                worksheet = service.getEntry(new URL(worksheetId), WorksheetEntry.class);
            }

            final URL cellFeedUrl = worksheet.getCellFeedUrl();

            // Sends one insert request per header column, writing its input value into row 1 at
            // its column index; cells inserted before a failure stay in the sheet.
            for (GoogleSheetsColumn googleSheetsColumn : googleSheetsColumns) {
                cell = new CellEntry(FIRST_ROW, googleSheetsColumn.getColumnIndex(), googleSheetsColumn.getInputValue());
                service.insert(cellFeedUrl, cell);
            }
        } catch (Exception e) {
            // Every exception is caught, runtime ones included, so anything other than a
            // ServiceException reaches the caller as GoogleUnexpectedException.
            handleException(e, "Getting the header didn't work.");
        }
    }

    public void getListFeed(WorksheetEntry worksheet) throws IOException, ServiceException {
        URL listFeedUrl = worksheet.getListFeedUrl();
        ListFeed feed = service.getFeed(listFeedUrl, ListFeed.class);

        for (int i = 0; i < feed.getEntries().size(); i++) {
            ListEntry entry = feed.getEntries().get(i);
            entry.getCustomElements();
        }
    }

    /**
     * Appends a row to a worksheet of a spreadsheet.
     * @param headerValueMap The map has the columnName as key and the value to be inserted.
     * @return a link to the worksheet the row was written to
     */
    public Link appendRowToWorksheet(String spreadsheetId, String worksheetId, Map<String, GoogleSheetsColumn> headerValueMap) throws GoogleException {
        ListEntry entry = null;
        Link link = null;
        WorksheetEntry worksheet = null;

        try {
            // A given worksheetId takes precedence over spreadsheetId; without one, the
            // spreadsheet's default worksheet is used, while the returned link is always built
            // from spreadsheetId.
            if (worksheetId != null) {
                worksheetId = buildResourceUrl(spreadsheetId, worksheetId);
                worksheet = service.getEntry(new URL(worksheetId), WorksheetEntry.class);
            }else if (spreadsheetId != null) {
                SpreadsheetEntry spreadsheet = getSpreadSheetById(spreadsheetId);
                worksheet = spreadsheet.getDefaultWorksheet();
            }

            entry = appendRow(worksheet, headerValueMap);
            link = buildEventUrl(spreadsheetId, worksheet);
        } catch (ServiceException | IOException | URISyntaxException e) {
            // entry stays null when appendRow itself throws, since the assignment never completes;
            // appendRow deletes its own placeholder row in that case.
            deleteCreatedEntryIfExists(entry);
            handleException(e, "Could not write Row into Spreadsheet.");
        }
        return link;
    }

    private Link buildEventUrl(String spreadSheetId, WorksheetEntry worksheet) {
        String worksheetSelfLink = worksheet.getLinks().get(1).getHref();
        String worksheetGId = worksheetSelfLink.substring(worksheetSelfLink.indexOf("gid=")+"gid=".length());
        String title = worksheet.getTitle().getPlainText();
        String eventUrl = "https://docs.google.com/spreadsheets/d/" + spreadSheetId + "/edit#gid=" + worksheetGId;
        return new Link(title, eventUrl);
    }

    private ListEntry appendRow(WorksheetEntry worksheet, Map<String, GoogleSheetsColumn> headerValueMap) throws GoogleException, IOException, ServiceException, URISyntaxException {
        ListEntry entry = null;
        final URL listFeedUrl = worksheet.getListFeedUrl();
        final URL cellFeedUrl = worksheet.getCellFeedUrl();
        final UUID id = UUID.randomUUID();
        // The last row is read before the placeholder is inserted, so the new row should lie at
        // lastRow + 1 or below. Example: a last cell in row 5 makes the search start at row 6.
        int lastRow = getLastRow(worksheet);
        lastRow++;

        // lock row with uuid
        entry = appendRow(headerValueMap, listFeedUrl, id.toString());
        try {
            List<GoogleSheetsColumn> header = getHeader(worksheet);
            // If the UUID row is not found, the placeholder row is deleted and the call fails.
            actuallyWriteInRow(headerValueMap, id, cellFeedUrl, lastRow, header);
        } catch (Exception e) {
            // If this cleanup fails, the GoogleException it throws replaces the original
            // exception.
            deleteCreatedEntryIfExists(entry);
            // Rethrows unchanged; Java's precise rethrow lets catch Exception pass on only the
            // checked types this method declares.
            throw e;
        }
        return entry;
    }

    private void deleteCreatedEntryIfExists(ListEntry entry) throws GoogleException {
        if (entry != null) {
            try {
                // The self link of the inserted list entry addresses that row, so deleting it
                // removes the placeholder; a null entry means nothing was inserted.
                final URL entryLink = new URL(entry.getSelfLink().getHref());
                service.delete(entryLink);
            } catch (MalformedURLException e) {
                handleException(e, "Row URL was malformed, could not delete row.");
            } catch (ServiceException | IOException e) {
                handleException(e, "Could not reach Google API for row removal.");
            }
        }
    }

    private void actuallyWriteInRow(Map<String, GoogleSheetsColumn> headerValueMap, UUID id, URL cellFeedUrl, int lastKnownRow, List<GoogleSheetsColumn> header) throws IOException, ServiceException, URISyntaxException {
        int row = -1;
        // The parameter is rebound to a URL limited to rows from lastKnownRow onward, and this
        // same limited URL is then used for the cell inserts.
        cellFeedUrl = new URI(cellFeedUrl.toString() + "?min-row=" + lastKnownRow).toURL();
        final CellFeed feed = service.getFeed(cellFeedUrl, CellFeed.class);
        // The first cell whose value equals the UUID gives the row; since every mapped column
        // holds the UUID, the break stops at the first of them.
        for (CellEntry cellEntry : feed.getEntries()) {
            if (cellEntry.getCell().getValue().equals(id.toString())) {
                row = cellEntry.getCell().getRow();
                break;
            }
        }

        if (row != -1) {
            this.insert(cellFeedUrl, row, header, headerValueMap);
        } else {
            // A plain ServiceException matches none of the subclasses in handleGoogleException, so
            // the caller ends up with GoogleUnexpectedException.
            throw new ServiceException("Could not find the inserted row.");
        }
    }

    private void insert(URL cellFeedUrl, int row, List<GoogleSheetsColumn> header, Map<String, GoogleSheetsColumn> headerValueMap) throws IOException, ServiceException {
        for (GoogleSheetsColumn column : header) {
            // Matches header titles to map keys exactly; columns without a map entry are left as
            // they are, and a null input value is written as an empty string over the UUID.
            final GoogleSheetsColumn gcolumn = headerValueMap.get(column.getColumnTitle());
            if (gcolumn != null) {
                String value = gcolumn.getInputValue();
                if (value == null) {
                    value = "";
                }

                CellEntry cellEntry = new CellEntry(row, column.getColumnIndex(), value);
                service.insert(cellFeedUrl, cellEntry);
            }
        }
    }

    private ListEntry appendRow(Map<String, GoogleSheetsColumn> headerValueMap, URL listFeedUrl, String id) throws IOException, ServiceException {
        ListEntry entry = new ListEntry();
        for (String key : headerValueMap.keySet()) {
            // Trims the key, removes every non-word character and lowercases it; "First Name!"
            // becomes "firstname".
            String escapedKey = key.trim().replaceAll("\\W", "").toLowerCase(Locale.ROOT);

            entry.getCustomElements().setValueLocal(escapedKey, id);
        }
        // Returns the entry as created on the server; deleteCreatedEntryIfExists later uses its
        // self link.
        return service.insert(listFeedUrl, entry);
    }

    private int getLastRow(WorksheetEntry worksheet) throws IOException, ServiceException {
        final URL cellFeedUrl = worksheet.getCellFeedUrl();
        CellFeed cellFeed = service.getFeed(cellFeedUrl, CellFeed.class);
        // Uses the row of the last entry in the cell feed; an empty worksheet and a worksheet
        // filled only in row 1 both give 1.
        if (cellFeed.getEntries().size() != 0) {
            CellEntry lastEntry = (CellEntry) cellFeed.getEntries().get(cellFeed.getEntries().size() - 1);
            return lastEntry.getCell().getRow();
        } else {
            return 1;
        }
    }


    public WorksheetEntry createWorksheet(File spreadsheetFile, String worksheetTitle) throws GoogleException {
        WorksheetEntry returnEntry = new WorksheetEntry();
        try {
        	SpreadsheetEntry spreadsheet = getSpreadSheetById(spreadsheetFile.getId());
           
            WorksheetEntry worksheet = new WorksheetEntry();
            worksheet.setTitle(new PlainTextConstruct(worksheetTitle));
            // The new worksheet is sized 10 columns by 20 rows; the entry returned by insert is
            // not kept, and the worksheet is instead looked up again by title.
            worksheet.setColCount(10);
            worksheet.setRowCount(20);

            URL worksheetFeedUrl = spreadsheet.getWorksheetFeedUrl();
            service.insert(worksheetFeedUrl, worksheet);

            List<WorksheetEntry> worksheets = getWorksheets(spreadsheetFile.getId());

            // The loop does not break, so with duplicate titles the last match wins; with no
            // match, the blank WorksheetEntry created at the start is returned.
            for (WorksheetEntry worksheetEntry : worksheets) {
                if (worksheetEntry.getTitle().getPlainText().equals(worksheetTitle)) {
                    returnEntry = worksheetEntry;
                }
            }


        } catch (IOException | ServiceException e) {
        	handleException(e, "Couldn't create a worksheet.");
        }
        return returnEntry;
    }

    /**
     * Translates an exception into a GoogleException; this always throws.
     *
     * @param exception the original exception thrown by the Google API
     * @param message a Message describing what was going on
     */
    void handleException(Exception exception, String message) throws GoogleException {
        if (exception instanceof ServiceException) {
            // handleGoogleException always throws, so the line below is reached only by other
            // exceptions such as IOException, URISyntaxException or MalformedURLException.
            handleGoogleException((ServiceException) exception, message);
        }
        throw new GoogleUnexpectedException(message, exception, "An unexpected Error occurred.");
    }

    /**
     * Maps the subclasses of ServiceException to the matching GoogleException.
     *
     * @param exception the Exception that was thrown
     * @param message a message describing what was going on
     */
    private void handleGoogleException(ServiceException exception, String message) throws GoogleException {
        // Checked in order and the first match wins; a plain ServiceException or any unlisted
        // subclass goes to the final else.
        if (exception instanceof AuthenticationException || exception instanceof OAuthProxyException) {
            throw new GoogleAuthorizationException(message, exception, "The user was unauthorized.");
        } else if (exception instanceof NoLongerAvailableException || exception instanceof ResourceNotFoundException) {
            throw new GoogleServiceUnavailableException(message, exception, "The spreadsheet is not available anymore, probably it has been deleted.");
        } else if (exception instanceof RateLimitExceededException || exception instanceof ServiceForbiddenException) {
            // ServiceForbidden can occur, when the user does not have the permission to write to this resource
            throw new GoogleDailyLimitExceededException(message, exception, "The spreadsheet could not be accessed, probably the user does not have the permission to write to it. ");
        } else if (exception instanceof InvalidEntryException || exception instanceof ParseException) {
            throw new GoogleInvalidInputException(message, exception, "The data entered into the spreadsheet was rejected by Google.");
        } else if (exception instanceof ServiceUnavailableException) {
            throw new GoogleServiceException(message, exception,"The Google service was not available.");
        } else {
            throw new GoogleUnexpectedException(message, exception, "Something on Google's side went wrong.");
        }
    }
}
