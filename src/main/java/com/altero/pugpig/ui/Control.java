/*
 * Implements target-action dispatch: a control registers an object and a method name for bit-flag
 * events, and EventManager stores one Target for each single event bit. Registration splits a mask
 * into its set bits, so a mask of 6 yields entries for 2 and 4. Sending calls the named method on
 * each matching target by reflection, passing the sender only when the method takes a parameter.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public interface Control
{
	void addActionForControlEvents(Object target, String action, int controlEvents);
	void removeActionForControlEvents(Object target, String action, int controlEvents);
	void sendActionsForControlEvents(int controlEvents);

	class EventManager
	{
		private Object sender;
		private ArrayList<Target> targets;

		public EventManager(Object sender)
		{
			this.targets = new ArrayList<>();
			this.sender = sender;
		}

		private int findTarget(Target target, boolean exactMatch)
		{
			// Scans from the newest entry back to the oldest and returns the first matching index,
			// or -1.
			int targetIndex = targets.size();

			while (targetIndex > 0)
			{
				if (targets.get(targetIndex - 1).matches(target, exactMatch))
					return targetIndex - 1;

				targetIndex--;
			}

			return -1;
		}

		public void addActionForControlEvents(Object target, String action, int controlEvents)
		{
			int singleEvent = 1;

			// Walks the bits from 1 upward until the shift overflows to 0 after the 32nd bit; an
			// entry with the same target, action and bit is not added twice.
			while (singleEvent != 0)
			{
				if ((controlEvents & singleEvent) != 0)
				{
					Target newTarget = new Target(target, action, singleEvent);

					if (findTarget(newTarget, true) == -1)
						targets.add(newTarget);
				}

				singleEvent <<= 1;
			}
		}

		public void removeActionForControlEvents(Object target, String action, int controlEvents)
		{
			int singleEvent = 1;

			while (singleEvent != 0)
			{
				if ((controlEvents & singleEvent) != 0)
				{
					// the loose match can hit several targets, so remove every one of them
					Target removeTarget = new Target(target, action, singleEvent);
					int removeTargetIndex = findTarget(removeTarget, false);

					while (removeTargetIndex != -1)
					{
						targets.remove(removeTargetIndex);
						removeTargetIndex = findTarget(removeTarget, false);
					}
				}

				singleEvent <<= 1;
			}
		}

		public void sendActionsForControlEvents(int controlEvents, Object controlSender)
		{
			// A null sender falls back to the object given at construction; a target fires when
			// its single bit is in the mask.
			if (controlSender == null)
				controlSender = sender;

			// cloning here ensures we don't bomb out if an action modifies the list of
			// targets during the enumeration loop
			@SuppressWarnings("unchecked") ArrayList<Target> targetClone = (ArrayList<Target>)targets.clone();

			for (Target target : targetClone)
			{
				if ((target.controlEvent & controlEvents) != 0)
					target.sendAction(controlSender);
			}
		}

		private static class Target
		{
			private int controlEvent;
			private Object target;
			private String action;

			private Method cachedMethod;
			private Class cachedSender;
			private int cachedParmCount;

			private Target(Object target, String action, int controlEvent)
			{
				this.target = target;
				this.action = action;
				this.controlEvent = controlEvent;
			}

			/**
			 * Exact matching compares target and action. Loose matching ignores the action, and
			 * with a null target it matches every entry for the bit, so removing with null clears
			 * that bit entirely.
			 */
			private boolean matches(Target matchTarget, boolean matchMethod)
			{
				boolean isMatch = false;

				if (controlEvent == matchTarget.controlEvent)
				{
					if (matchMethod)
					{
						if (target.equals(matchTarget.target) && action.equals(matchTarget.action))
							isMatch = true;
					}
					else if (matchTarget.target == null || target.equals(matchTarget.target))
						isMatch = true;
				}

				return isMatch;
			}

			private void sendAction(Object sender)
			{
				// The method lookup is redone only when the sender's class changes, and the cached
				// parameter count decides whether the sender is passed.
				if (cachedSender != sender.getClass())
				{
					Object targetObject = target;
					cachedSender = sender.getClass();
					cachedMethod = Dispatch.method(targetObject.getClass(), action, cachedSender, true);
					cachedParmCount = cachedMethod.getParameterTypes().length;
				}

				if (cachedParmCount == 0)
					Dispatch.invokeMethod(cachedMethod, target);
				else
					Dispatch.invokeMethod(cachedMethod, target, sender);
			}
		}
	}
}
