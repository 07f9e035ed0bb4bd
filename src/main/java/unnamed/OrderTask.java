/*
 * Configures an Actor as an order task at layer 6, storing its kind and numeric parameters in
 * slots 0 to 4 and its text target in a field. Kind 0 resets the timer. Kind 1 attaches the task
 * to a unit found by type.
 */
package unnamed;

public final class OrderTask extends Actor
{

    public OrderTask(int actorSlot)
    {
        super(actorSlot);
        target = null;
    }

    public final void configure(int taskKind, int taskX, int taskY, int param1, int param2,
            TextBuffer textTarget, int numericTarget, int extra)
    {
        posX = taskX;
        posY = taskY;
        layer = 6;
        slots[0] = (short)taskKind;
        slots[1] = (short)param1;
        slots[2] = (short)param2;
        slots[3] = (short)numericTarget;
        slots[4] = (short)extra;
        target = textTarget;
        switch(taskKind)
        {
        case 0:
            timer = 0;
            return;

        case 1:
            Unit boss;
            // The unit is looked up by type 5 with key extra. The task moves to the unit's x and
            // bounds top, removes any task already linked, and becomes the new link. Values are
            // cast to short, so they keep only 16 bits.
            if((boss = (Unit)GameWorld.findEntityByType(5, slots[4])) != null)
            {
                posY = boss.getBounds()[1];
                posX = boss.posX;
                if(boss.linkedUnit != null)
                {
                    GameWorld.removeEntity(boss.linkedUnit);
                }
                boss.linkedUnit = this;
            }
            break;
        }
    }

    TextBuffer target = null;
}
