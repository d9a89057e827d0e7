/*
 * Pairs a billing response code with a message; a blank message is replaced by the code's
 * description, otherwise the description is appended as " (response: ...)".
 */
package unnamed;

public class IabResult
{
    int     responseCode;
    String  message;

    public IabResult(int response, String message)
    {
        this.responseCode = response;
        if (message == null  ||  message.trim().length() == 0)
            this.message = BillingHelper.getResponseDescription(response);
        else
            this.message = message + " (response: " + BillingHelper.getResponseDescription(response) + ")";
    }

    public String getMessage()  { return message; }
    @Override
    public String toString()    { return "IabResult: " + getMessage(); }
}
