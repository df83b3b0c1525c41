package ui.game;

/**
 * One queued actor walk of a cartoon step (command 17): the actor, "up", "down", "left" or
 * "right", the number of 32-pixel steps, the ticks walked so far and whether it has finished.
 */
public final class ActorMove
{

    public String direction;
    public String actorId;
    public int steps;
    /**
     * Starts at 0 and done at false, the field defaults, for each new walk.
     */
    public int counter;
    public boolean done;
}
