/*
 * Stand-in for the operator's SMS billing service, which can't be had here. It sends nothing and
 * always answers unpaid; only a test's own call to answerPaid may make it answer paid.
 */
package billing;

public final class SmsBilling
{

    private static boolean paid = false;
    private static int sent = 0;

    /**
     * For tests only: whether the following messages are answered as paid.
     */
    public static void answerPaid(boolean answer)
    {
        paid = answer;
    }

    /**
     * How many messages have been handed to the service.
     */
    public static int sentCount()
    {
        return sent;
    }

    /**
     * Sends one purchase message to the given service number; true when it was paid for.
     */
    public static boolean send(String number, String text)
    {
        sent++;
        return paid;
    }
}
